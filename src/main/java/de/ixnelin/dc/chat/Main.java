/*
 * Starts the desktop chat client. It installs one handler for uncaught throwables, sets the
 * default time zone from configuration, and builds the window around a network stack that needs
 * the server's round time. It then attaches the notifiers and close behaviour switched on by
 * configuration flags, and shows the window. A RuntimeException while contacting the server is
 * handed to NetworkFactory's server-URL handling.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.network.NetworkFactory;
import de.ixnelin.dc.network.Sync2AsyncNetwork;
import de.ixnelin.dc.network.SynchronousNetwork;
import de.ixnelin.dc.network.XmlRpcServer;
import de.ixnelin.dc.util.Config;

import java.util.TimeZone;

import javax.swing.WindowConstants;

public class Main {

  public static void main(String[] args) {
    ExceptionHandler exceptionHandler = new ExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
    // The default handler only serves threads without a handler of their own, so the main thread
    // is given the same instance directly.
    Thread.currentThread().setUncaughtExceptionHandler(exceptionHandler);
    TimeZone.setDefault(TimeZone.getTimeZone(Config.get("user.timezone")));
    MainFrame f = getMainFrame();
    f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    f.setSize(1024, 768);
    if (Config.is("notify.beep"))
      f.panel.addCallbackListener(new BeepOnNewMessage());
    if (Config.is("notify.message"))
      f.panel.addCallbackListener(new NotifyMessage(f, f.panel.next));
    if (Config.is("behaviour.minimizeonclose"))
      new MinimizeOnClose(f);
    f.setVisible(true);
  }

  private static MainFrame getMainFrame() {
    Crypto crypto = NetworkFactory.getCrypto();
    XmlRpcServer server = NetworkFactory.getServer();
    try {
      // The round time is the first call made to the server, so an unreachable server fails here,
      // before any network object exists.
      int roundTime = server.roundTime();
      SynchronousNetwork syncNetwork = NetworkFactory.createSynchronousNetwork(crypto, server);
      return new MainFrame(crypto, new MainPanel(crypto, new Sync2AsyncNetwork(syncNetwork, roundTime)));
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      NetworkFactory.configServerUrlAndExit(e);
      // The rethrow only runs if the call above returns, and it keeps the method from ending
      // without a frame.
      throw e;
    }
  }

}
