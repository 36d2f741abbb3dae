/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

/**
 * A fault response of the server, with its faultCode and faultString.
 */
public class XmlRpcFault extends Exception {
  public final int errorCode;

  public XmlRpcFault(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }
}
