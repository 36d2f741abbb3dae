/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

/**
 * Makes the remote object `objectName` look like a local object of the given interfaces: a call
 * of method m goes out through one XmlRpcClient as "objectName.m".
 */
public class XmlRpcProxy implements InvocationHandler {
  private final XmlRpcClient client;
  private final String objectName;

  private XmlRpcProxy(URL url, String objectName, boolean streamMessages) {
    this.client = new XmlRpcClient(url, streamMessages);
    this.objectName = objectName;
  }

  public static Object createProxy(URL url, String objectName, Class[] interfaces, boolean streamMessages) {
    return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces,
        new XmlRpcProxy(url, objectName, streamMessages));
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    try {
      // the values come back as Integer, String, byte[], List or XmlRpcStruct, which is what the
      // interfaces declare (an int is unboxed by the proxy)
      return client.invoke(objectName + "." + method.getName(), args);
    } catch (XmlRpcFault fault) {
      throw new XmlRpcException(fault.getMessage(), fault);
    }
  }
}
