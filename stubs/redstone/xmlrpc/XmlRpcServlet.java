/*
 * Stands in for the Redstone XML-RPC library, which no registry serves (see README).
 */
package redstone.xmlrpc;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An XML-RPC endpoint: each POSTed methodCall is answered by its XmlRpcServer.
 */
public class XmlRpcServlet extends HttpServlet {
  private final XmlRpcServer server = new XmlRpcServer();

  public XmlRpcServer getXmlRpcServer() {
    return server;
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    response.setContentType("text/xml; charset=UTF-8");
    Writer out = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
    try {
      server.execute(request.getInputStream(), out);
    } catch (Exception e) {
      throw new ServletException(e);
    }
    out.flush();
  }
}
