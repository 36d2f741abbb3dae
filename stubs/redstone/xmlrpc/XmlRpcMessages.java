/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

/**
 * The texts and the encoding that the client uses.
 */
public class XmlRpcMessages {

  public static String getString(String key) {
    if (key.equals("XmlRpcClient.Encoding")) return "UTF-8";
    if (key.equals("XmlRpcClient.NetworkError")) return "A network error occurred.";
    if (key.equals("XmlRpcClient.ParseError")) return "The response could not be parsed.";
    return key;
  }
}
