/*
 * Puts a ServerImpl behind the XML-RPC servlet: init registers the adapter under the handler name
 * "server" and then starts the server's timer thread.
 */
package de.ixnelin.dc.server;

import de.ixnelin.dc.network.XmlRpcServerImpl;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import redstone.xmlrpc.XmlRpcServlet;

public class ServerServlet extends XmlRpcServlet {
  private ServerImpl server = new ServerImpl();
  private XmlRpcServerImpl xmlRpcServer = new XmlRpcServerImpl(server);

  @Override public void init(ServletConfig servletConfig) throws ServletException {
    super.init(servletConfig);

    getXmlRpcServer().addInvocationHandler("server", xmlRpcServer);

    server.start();
  }
}
