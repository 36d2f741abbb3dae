/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Answers methodCall documents: "name.method" goes to the public method of that name of the
 * handler object registered under name; what it returns, or throws, is the methodResponse.
 */
public class XmlRpcServer {
  private final Map<String, Object> handlers = new HashMap<String, Object>();
  private final XmlRpcSerializer serializer = new XmlRpcSerializer();

  public void addInvocationHandler(String name, Object handler) {
    handlers.put(name, handler);
  }

  public void execute(InputStream request, Writer response) throws Exception {
    StringWriter out = new StringWriter();
    out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>");
    try {
      Call call = new Call();
      call.parse(request);
      out.write("<params><param>");
      serializer.serialize(call.invoke(), out);
      out.write("</param></params>");
    } catch (Exception e) {
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      XmlRpcStruct fault = new XmlRpcStruct();
      fault.put("faultCode", 0);
      fault.put("faultString", String.valueOf(cause.getMessage()));
      out.getBuffer().setLength(0);
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault>");
      serializer.serialize(fault, out);
      out.write("</fault>");
    }
    out.write("</methodResponse>");
    response.write(out.toString());
  }

  private class Call extends XmlRpcParser {
    private final StringBuilder methodName = new StringBuilder();
    private boolean inMethodName;
    private final List<Object> params = new ArrayList<Object>();

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
      inMethodName = localName.equals("methodName");
      super.startElement(uri, localName, qName, attributes);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
      if (inMethodName)
        methodName.append(ch, start, length);
      super.characters(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      inMethodName = false;
      super.endElement(uri, localName, qName);
    }

    protected void handleParsedValue(Object value) {
      params.add(value);
    }

    Object invoke() throws Exception {
      String name = methodName.toString().trim();
      int dot = name.lastIndexOf('.');
      Object handler = handlers.get(name.substring(0, Math.max(dot, 0)));
      if (handler == null)
        throw new NoSuchMethodException(name);
      for (Method m : handler.getClass().getMethods())
        if (m.getName().equals(name.substring(dot + 1)) && m.getParameterTypes().length == params.size())
          return m.invoke(handler, params.toArray());
      throw new NoSuchMethodException(name);
    }
  }
}
