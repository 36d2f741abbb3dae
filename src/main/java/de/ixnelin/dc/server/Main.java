/*
 * Starts an embedded Jetty server on port 3000 that routes /xmlrpc to ServerServlet and serves
 * static files from the dist directory. The main thread then blocks in join until the server
 * stops.
 */
package de.ixnelin.dc.server;

import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.handler.ResourceHandler;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class Main {
  public static void main(String[] args) throws Exception {
    Server server = new Server();
    Context context = new Context(server, "/xmlrpc");
    context.addServlet(new ServletHolder(ServerServlet.class), "/");

    ResourceHandler r = new ResourceHandler();
    r.setResourceBase("dist");
    server.addHandler(r);

    SocketConnector con = new SocketConnector();
    con.setPort(3000);
    server.addConnector(con);

    server.start();


    server.join();
  }
}
