/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

import java.util.List;

/**
 * Something that answers an XML-RPC call: the client on one side, a handler object on the other.
 */
public interface XmlRpcInvocationHandler {
  Object invoke(String method, List arguments) throws XmlRpcFault;
}
