/*
 * Runs the chat inside an applet. On start it takes the server URL from the applet's code base and
 * builds a synchronous network with a NoGpg crypto. It wraps that network as asynchronous, paced
 * by the server's round time, for a new MainPanel. Stopping closes the network. Any failure during
 * start is shown in a dialog with its stack trace.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.NoGpg;
import de.ixnelin.dc.network.NetworkFactory;
import de.ixnelin.dc.network.Sync2AsyncNetwork;
import de.ixnelin.dc.network.SynchronousNetwork;
import de.ixnelin.dc.network.XmlRpcServer;
import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.GBC;

import java.applet.Applet;
import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class MainApplet extends Applet {

  /**
   * Kept so stop can close it; null until a start has created it.
   */
  private SynchronousNetwork network;

  @Override
  public void start() {
    try {
      String serverUrl = getCodeBase().toString(); 
      if (serverUrl.endsWith("/"))
        serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
      Config.put("server.url", serverUrl);
      Crypto crypto = new NoGpg("applet");
      XmlRpcServer server = NetworkFactory.getServer();
      network = NetworkFactory.createSynchronousNetwork(crypto, server);
      MainPanel p = new MainPanel(crypto, new Sync2AsyncNetwork(network, server.roundTime()));
      setLayout(new GridBagLayout());
      // a start after stop replaces the panel of the closed network
      removeAll();
      add(p, GBC.eol().fill());
    }
    catch (Throwable e) {
      StringWriter s = new StringWriter();
      e.printStackTrace(new PrintWriter(s));
      JOptionPane.showMessageDialog(null, new Object[] {
        "Ooops: ",
        new JScrollPane(new JTextArea(s.toString(), 20, 80))
      });
    }
  }

  @Override
  public void stop() {
    if (network != null)
      network.close();
  }

}
