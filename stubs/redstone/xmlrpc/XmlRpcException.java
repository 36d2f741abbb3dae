/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

/**
 * A failure of an XML-RPC call: the network, the parsing, or a fault that the proxy hands on.
 */
public class XmlRpcException extends RuntimeException {

  public XmlRpcException(String message, Throwable cause) {
    super(message, cause);
  }
}
