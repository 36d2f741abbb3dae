/*
 * Builds what a client needs to join the network: an XML-RPC proxy to the server, a crypto backend
 * chosen by the installed gpg, and a layered synchronous network picked by the configured scheme.
 * If the proxy cannot be built, the program ends after a dialog that can store a new server URL.
 */
package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.NoGpg;
import de.ixnelin.dc.gpg.Gpg;
import de.ixnelin.dc.gpg.GpgCommandExecutor;
import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.MessageHint;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import redstone.xmlrpc.XmlRpcProxy;

public class NetworkFactory {
	/**
	 * creates the synchronous network
	 */
	public static SynchronousNetwork createSynchronousNetwork(Crypto crypto, XmlRpcServer server) {
		SynchronousNetwork network;
		// The scheme defaults to "collision", and only the exact value "reservation" selects the
		// chunk-reservation wrapper. Both choices wrap a new SynchronousNetworkImpl over the same
		// server proxy.
		if (Config.get("scheme", "collision").equals("reservation")) {
			// reservation scheme.
			SynchronousNetwork reservationNetwork = new SynchronousNetworkImpl(crypto, server);
			network = new RestNetwork(reservationNetwork, server, crypto.id());
		} else {
			// collision resolving scheme
			network = new CollisionResolvingNetwork(new SynchronousNetworkImpl(crypto, server));
		}
		return network;
	}

	public static XmlRpcServer getServer() {
		XmlRpcServer server = null;
		try {
			String serverUrl = Config.get("server.url");
			// connect to the DC-net server to exchange messages and keys
			server = (XmlRpcServer) XmlRpcProxy.createProxy(
					new URL(serverUrl + "/xmlrpc/"), "server",
					new Class[] { XmlRpcServer.class }, true);
		} catch (Exception e) {
			e.printStackTrace();
			// configServerUrlAndExit ends the JVM on every path, so after a failure the null below
			// is never returned.
			configServerUrlAndExit(e);
		}
		return server;
	}

	/** 
	 * prompts the user for a new Server URL, gives the user some choice how to proceed and exits.
	 */
	public static void configServerUrlAndExit(Exception x) {
		String serverUrl = Config.get("server.url");
		// A known retired server URL is rewritten in the config, and the user is told to restart.
		if (serverUrl.equals("http://old-dc-server.example:3000")) {
			Config.put("server.url", "http://dc-server.example:3000");
			JOptionPane
					.showMessageDialog(
							null,
							"The DC-server has recently changed to http://dc-server.example:3000.\nYour configuration has been modified accordingly. Please restart.");
			System.exit(0);
		}
		JTextField newUrl = new JTextField(serverUrl, 20);
		// Starting at 2 enters the loop. "More Info" (index 2) shows the stack trace and asks
		// again, while the other buttons or closing the dialog (-1) leave the loop.
		int answer = 2;
		while (answer == 2) {
			answer = JOptionPane
					.showOptionDialog(
							null,
							new Object[] {
									"Could not contact to " + serverUrl,
									"Eenter other server URL and try again",
									newUrl }, "Problem contacting server", JOptionPane.DEFAULT_OPTION,
							JOptionPane.PLAIN_MESSAGE, null, new String[] { "Save and Exit", "Exit",
									"More Info" }, "Save and Exit");
			// Only "Save and Exit" stores the edited URL, which takes effect on the next start.
			if (answer == 0)
				Config.put("server.url", newUrl.getText());
			else if (answer == 2) {
				StringWriter s = new StringWriter();
				x.printStackTrace(new PrintWriter(s));
				JOptionPane.showMessageDialog(null, new JScrollPane(
						new JTextArea(s.toString(), 20, 70)));
			}
		}
		System.exit(1);
	}

	public static Crypto getCrypto() {
		String version = GpgCommandExecutor.getGpgVersion();
		if (version == null) {
			MessageHint
					.showMessageDialog(
							"GnuPG not found. Please configure gpg executable location or install GnuPG (www.gnupg.org).\nWithout GnuPG, you will not be able to verify other participant's keys.",
							"hint.gpgnoexec");
			// Without gpg the client keeps running with NoGpg, as the hint text warns.
			return new NoGpg("nogpg");
		}
		// Dots are stripped and the digits are read as one number, so "1.4.6" becomes 146 for the
		// comparison below.
		int v = Integer.parseInt(version.replace(".", ""));
		if (v < 146) {
			MessageHint
					.showMessageDialog(
							"GnuPG at least version 1.4.6 is required. Please upgrade.\nWithout GnuPG, you will not be able to verify other participant's keys.",
							"hint.gpgnoexec");
			return new NoGpg("nogpg");
		}
		return new Gpg();
	}
}
