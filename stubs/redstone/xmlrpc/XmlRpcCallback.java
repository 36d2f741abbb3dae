/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

/**
 * Receives the outcome of XmlRpcClient.invokeAsynchronously.
 */
public interface XmlRpcCallback {
  void onResponse(Object result);

  void onError(Exception error);
}
