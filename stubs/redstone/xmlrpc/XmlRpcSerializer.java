/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

/**
 * Writes a value as an XML-RPC value element: int, string, base64, struct or array.
 */
public class XmlRpcSerializer {

  public void serialize(Object value, Writer writer) throws IOException {
    writer.write("<value>");
    if (value instanceof Integer) {
      writer.write("<i4>" + value + "</i4>");
    } else if (value instanceof String) {
      writer.write("<string>" + ((String) value).replace("&", "&amp;").replace("<", "&lt;") + "</string>");
    } else if (value instanceof byte[]) {
      writer.write("<base64>" + Base64.getEncoder().encodeToString((byte[]) value) + "</base64>");
    } else if (value instanceof Map) {
      writer.write("<struct>");
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        writer.write("<member><name>" + e.getKey() + "</name>");
        serialize(e.getValue(), writer);
        writer.write("</member>");
      }
      writer.write("</struct>");
    } else if (value instanceof Collection) {
      writer.write("<array><data>");
      for (Object o : (Collection<?>) value)
        serialize(o, writer);
      writer.write("</data></array>");
    } else {
      throw new IOException("No XML-RPC type for " + value);
    }
    writer.write("</value>");
  }
}
