/*
 * Sends XML-RPC method calls over HTTP POST and turns the parsed reply into a return value or an
 * XmlRpcFault. Each invoke writes the request through beginCall, one param element per argument,
 * and endCall, which sends it and lets handleResponse parse the reply with the inherited parser.
 * Per-call state lives in shared fields (writer, connection, returnValue, the fault flag, the
 * header map), so the invoke methods are synchronized and one client runs one call at a time.
 * Streaming mode writes straight to the connection; otherwise the request is buffered so
 * Content-Length can be set.
 */
package redstone.xmlrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XmlRpcClient extends XmlRpcParser implements XmlRpcInvocationHandler {

    private XmlRpcSerializer serializer;
    private URL url;
    /**
     * Opened per call by openConnection and set back to null at the end of each endCall.
     */
    private HttpURLConnection connection;
    private Map requestProperties;
    private Map headerFields = new HashMap();
    /**
     * Last value reported through handleParsedValue; endCall returns it.
     */
    private Object returnValue;
    /**
     * In buffered mode one StringWriter reused across calls; in streaming mode replaced by a new
     * writer on the connection at each beginCall.
     */
    private Writer writer;
    private boolean streamMessages;
    /**
     * Set by startElement when the reply contains a fault element and reset in handleResponse
     * before the fault is thrown, so the next call starts clear.
     */
    private boolean isFaultResponse;

    public XmlRpcClient(String url, boolean streamMessages)
            throws MalformedURLException {
        this(new URL(url), streamMessages);
    }

    public XmlRpcClient(URL url, boolean streamMessages) {
        serializer = new XmlRpcSerializer();
        this.url = url;
        this.streamMessages = streamMessages;
        if (!streamMessages) // no streaminh -> buffer request for content-length
            writer = new StringWriter(2048);
    }

    /**
     * Keeps the given map itself, so later setRequestProperty calls add to that same map; keys and
     * values must be Strings because openConnection casts them.
     */
    public void setRequestProperties(Map requestProperties) {
        this.requestProperties = requestProperties;
    }

    public void setRequestProperty(String key, String value) {
        if (requestProperties == null)
            requestProperties = new HashMap();
        requestProperties.put(key, value);
    }

    /**
     * List order becomes param order; a null list sends an empty params element.
     */
    public synchronized Object invoke(String method, List parameters)
            throws XmlRpcException, XmlRpcFault {
        // init writer
        beginCall(method);
        // write parameters
        // use the iteration to automaticly use the right inner xml element
        if (parameters != null) {
            for (Iterator iter = parameters.iterator(); iter.hasNext();) {
                try {
                    writer.write("<param>");
                    serializer.serialize(iter.next(), writer);
                    writer.write("</param>");
                } catch (IOException e) {
                    throw new XmlRpcException(XmlRpcMessages
                            .getString("XmlRpcClient.NetworkError"), e);
                }
            }
        }
        return endCall();
    }
    
    public synchronized Object invoke(String method, Object[] parameters)
    throws XmlRpcException, XmlRpcFault {
        // init writer
        beginCall(method);
        // write parameters
        // use the iteration to automaticly use the right inner xml element
        if (parameters != null) {
            for (int i = 0; i < parameters.length; i++) {
                try {
                    writer.write("<param>");
                    serializer.serialize(parameters[i], writer);
                    writer.write("</param>");
                } catch (IOException e) {
                    throw new XmlRpcException(XmlRpcMessages
                            .getString("XmlRpcClient.NetworkError"), e);
                }
            }
        }
        return endCall();
    }    

    /**
     * This is the live field, cleared and refilled by every response, so copy it if it must
     * outlast the next call.
     */
    public Map getResponseHeaderFields() {
        return headerFields;
    }

    /**
     * Anything that is not an Object[] goes to the List overload, null included; since invoke is
     * synchronized, several asynchronous calls on one client run one after another.
     */
    public void invokeAsynchronously(final String method,
            final Object parameters, final XmlRpcCallback callback) {
        // Without a callback, the result and any XmlRpcException or XmlRpcFault are discarded.
        if (callback == null)
            new Thread() {
                public void run() {
                    try {
                        if (parameters instanceof Object[])
                            invoke(method, (Object[]) parameters);
                        else
                            invoke(method, (List) parameters);
                    } catch (XmlRpcException e) {
                    } catch (XmlRpcFault e) {
                    }
                }
            }.start();
        else
            new Thread() {
                public void run() {
                    try {
                        if (parameters instanceof Object[])
                            callback.onResponse(invoke(method, (Object[]) parameters));
                        else
                            callback.onResponse(invoke(method, (List) parameters));
                    } catch (XmlRpcException e) {
                        callback.onError(e);
                    } catch (XmlRpcFault e) {
                        callback.onError(e);
                    }
                }
            }.start();
    }

    /**
     * Streaming opens the connection here so the XML header goes straight to its output; buffered
     * mode empties the shared StringWriter so the previous call's text is not sent again.
     */
    private void beginCall(String method) throws XmlRpcException {
        try {
            if (streamMessages) {
                openConnection();
                writer = new BufferedWriter(new OutputStreamWriter(connection
                        .getOutputStream(), XmlRpcMessages
                        .getString("XmlRpcClient.Encoding")));
            } else
                ((StringWriter) writer).getBuffer().setLength(0);
            writer.write("<?xml version=\"1.0\" encoding=\""
                    + XmlRpcMessages.getString("XmlRpcClient.Encoding") + "\"?>");
            writer.write("<methodCall><methodName>");
            writer.write(method);
            writer.write("</methodName><params>");
        } catch (IOException e) {
            throw new XmlRpcException(XmlRpcMessages
                    .getString("XmlRpcClient.NetworkError"), e);
        }
    }

    /**
     * Streaming only flushes; buffered mode encodes the whole text and sets Content-Length to its
     * byte count, e.g. 300 ASCII characters give 300 in an encoding with one byte per ASCII
     * character.
     */
    private Object endCall() throws XmlRpcException, XmlRpcFault {
        try {
            writer.write("</params>");
            writer.write("</methodCall>");
            if (streamMessages)
                writer.flush();
            else {
                // the body is sent in the encoding that the request declares
                byte[] request = ((StringWriter) writer).toString().getBytes(
                        XmlRpcMessages.getString("XmlRpcClient.Encoding"));
                // Opened only once the body is complete, because Content-Length must be set before
                // getOutputStream connects.
                openConnection();
                connection.setRequestProperty("Content-Length", String
                        .valueOf(request.length));

                OutputStream out = new BufferedOutputStream(connection
                        .getOutputStream());
                out.write(request);
                out.flush();
                out.close();
            }
            handleResponse();
        } catch (IOException e) {
            throw new XmlRpcException(XmlRpcMessages
                    .getString("XmlRpcClient.NetworkError"), e);
        } finally {
            // Runs on success, error and fault alike, so every call closes its writer and drops
            // its connection; closing a StringWriter has no effect, so the buffered writer stays
            // reusable.
            try {
                writer.close();
            } catch (IOException e) {
            }
            connection.disconnect();
            connection = null;
        }
        return returnValue;
    }

    private void handleResponse() throws XmlRpcFault {
        try {
            parse(new BufferedInputStream(connection.getInputStream()));
            // HttpURLConnection reports the status line at index 0 without a key, so the loop
            // starts at 1 and stops at the first null key.
            int key = 1;
            String headerKey = null;
            headerFields.clear();
            while ((headerKey = connection.getHeaderFieldKey(key)) != null) {
                headerFields.put(headerKey, connection.getHeaderField(key));
                key++;
            }
        } catch (Exception e) {
            throw new XmlRpcException(XmlRpcMessages
                    .getString("XmlRpcClient.ParseError"), e);
        }
        // A fault is parsed like any value, so returnValue holds the struct with faultCode and
        // faultString.
        if (isFaultResponse) {
            XmlRpcStruct fault = (XmlRpcStruct) returnValue;
            isFaultResponse = false;
            throw new XmlRpcFault(fault.getInteger("faultCode"), fault
                    .getString("faultString"));
        }
    }

    // methods from DefaultHandler
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
        // Only the local name is checked; the fault element itself is not passed on, and the flag
        // marks the value inside it as the fault.
        if (localName.equals("fault"))
            isFaultResponse = true;
        else
            super.startElement(uri, localName, qName, attributes);
    }

    /**
     * Called by the inherited parser for each parsed value; the last one becomes the call's
     * result.
     */
    protected void handleParsedValue(Object value) {
        returnValue = value;
    }

    /**
     * Custom properties are applied after Content-Type, so an entry with that key replaces the
     * default.
     */
    private void openConnection() throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset="
                + XmlRpcMessages.getString("XmlRpcClient.Encoding"));
        if (requestProperties != null) {
            Set keys = requestProperties.keySet();
            for (Iterator iter = keys.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                connection.setRequestProperty(key, (String) requestProperties
                        .get(key));
            }
        }
    }

}
