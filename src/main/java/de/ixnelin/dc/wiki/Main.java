/*
 * Runs the wiki server. It builds an XML-RPC proxy to the DC server named in configuration and
 * picks a reservation or collision-resolving network over a GPG-less crypto. That network is
 * wrapped as an asynchronous network using the server's round time and handed to the wiki, which
 * Jetty serves on port 9454. Unless the nogui flag is set, a small window offers a Shutdown button
 * that exits the process.
 */
package de.ixnelin.dc.wiki;

import de.ixnelin.dc.common.NoGpg;
import de.ixnelin.dc.network.CollisionResolvingNetwork;
import de.ixnelin.dc.network.RestNetwork;
import de.ixnelin.dc.network.Sync2AsyncNetwork;
import de.ixnelin.dc.network.SynchronousNetwork;
import de.ixnelin.dc.network.SynchronousNetworkImpl;
import de.ixnelin.dc.network.XmlRpcServer;
import de.ixnelin.dc.util.Config;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.mortbay.jetty.Server;

import redstone.xmlrpc.XmlRpcProxy;

public class Main {

  public static void main(String[] args) throws IOException {
    String serverUrl = Config.get("server.url", "http://localhost:3000");
    XmlRpcServer dcServer = (XmlRpcServer) XmlRpcProxy.createProxy(new URL(serverUrl + "/xmlrpc/"), "server", new Class[]{XmlRpcServer.class}, true);
    SynchronousNetwork network;
    NoGpg crypto = new NoGpg("wiki");

    // Only the exact value "reservation" selects RestNetwork; a missing or any other scheme gets
    // the collision-resolving network.
    if(Config.get("scheme", "collision").equals("reservation")) {
      network = new RestNetwork(new SynchronousNetworkImpl(crypto, dcServer), dcServer, crypto.id());
    } else {
      network = new CollisionResolvingNetwork(new SynchronousNetworkImpl(crypto, dcServer));
    }

    // roundTime() is a remote call, so the DC server must answer before Jetty is started at all.
    Wiki wikiServer = new Wiki(new Sync2AsyncNetwork(network, dcServer.roundTime()));

    Server jettyServer = new Server(9454);
    jettyServer.addHandler(wikiServer);

    try {
      jettyServer.start();
    } catch(Exception e) {
      throw new RuntimeException(e);
    }

    // Returning here skips only the window; the Jetty server started above is left running.
    if(Config.is("nogui")) return;

    JFrame f = new JFrame("DC-Wiki server");
    f.setContentPane(new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10)));
    f.getContentPane().add(new JLabel("Wiki server should run at http://localhost:9454"));
    f.getContentPane().add(new JButton(new AbstractAction("Shutdown") {
      public void actionPerformed(ActionEvent e) {
        System.exit(0);
      }
    }));
    f.pack();
    // Closing the window ends the process just as the Shutdown button does.
    f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    f.setVisible(true);
  }
}
