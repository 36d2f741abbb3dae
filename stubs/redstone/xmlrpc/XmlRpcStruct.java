/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

import java.util.HashMap;

/**
 * An XML-RPC struct: member names to values.
 */
public class XmlRpcStruct extends HashMap<String, Object> {

  public Integer getInteger(String key) {
    return (Integer) get(key);
  }

  public String getString(String key) {
    return (String) get(key);
  }

  public byte[] getBinary(String key) {
    return (byte[]) get(key);
  }
}
