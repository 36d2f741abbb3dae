/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML-RPC values from a document and hands each top-level value (a param, or a fault) to
 * handleParsedValue. Values: int and i4 (Integer), string, base64 (byte[]), struct (XmlRpcStruct)
 * and array (List); a value without a type is a string.
 */
public abstract class XmlRpcParser extends DefaultHandler {
  private final LinkedList<Object> containers = new LinkedList<Object>();
  private final LinkedList<String> memberNames = new LinkedList<String>();
  private final StringBuilder text = new StringBuilder();
  private Object value;
  private boolean typed;

  protected abstract void handleParsedValue(Object value);

  public void parse(InputStream in) throws Exception {
    containers.clear();
    memberNames.clear();
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.newSAXParser().parse(in, this);
  }

  public void startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException {
    text.setLength(0);
    if (localName.equals("value"))
      typed = false;
    else if (localName.equals("struct"))
      containers.push(new XmlRpcStruct());
    else if (localName.equals("array"))
      containers.push(new ArrayList<Object>());
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    text.append(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName) throws SAXException {
    String s = text.toString();
    if (localName.equals("name")) {
      memberNames.push(s.trim());
    } else if (localName.equals("int") || localName.equals("i4")) {
      setValue(Integer.valueOf(s.trim()));
    } else if (localName.equals("string")) {
      setValue(s);
    } else if (localName.equals("base64")) {
      setValue(Base64.getMimeDecoder().decode(s));
    } else if (localName.equals("struct") || localName.equals("array")) {
      setValue(containers.pop());
    } else if (localName.equals("value")) {
      if (!typed) value = s;
      Object container = containers.peek();
      if (container instanceof XmlRpcStruct)
        ((XmlRpcStruct) container).put(memberNames.pop(), value);
      else if (container instanceof List)
        ((List<Object>) container).add(value);
      else
        handleParsedValue(value);
    }
    text.setLength(0);
  }

  private void setValue(Object v) {
    value = v;
    typed = true;
  }
}
