/*
 * Main window holding a MainPanel as its content. The File menu's Quit disposes the frame, and the
 * Edit menu has preferences and an action that resets warning flags. Disposing shuts the network
 * down on a separate thread behind a splash window and then ends the JVM.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.SplashWindow;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JWindow;

public class MainFrame extends JFrame {

  public final MainPanel panel;
  
  public MainFrame(final Crypto crypto, MainPanel panel) {
    // The title shows the revision only when it is known, followed by the nick of the local crypto
    // identity.
    super("DC-Network Java Client - "
        + (Version.REVISION != null ? Version.REVISION + " - " : "")
        + crypto.getNick(crypto.id()));
    this.panel = panel;
    setContentPane(panel);
    JMenuBar menu = new JMenuBar();
    setJMenuBar(menu);
    JMenu fileMenu = new JMenu("File");
    menu.add(fileMenu);
    fileMenu.add(new AbstractAction("Quit") {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JMenu editMenu = new JMenu("Edit");
    menu.add(editMenu);
    editMenu.add(new Preferences(crypto));
    editMenu.add(new AbstractAction("Reset all warnings") {
      public void actionPerformed(ActionEvent e) {
        // Iterates over a copy of the keys so that Config.put inside the loop does not change the
        // set being iterated; each key starting with 'hint.' is set to false.
        for (String s : new ArrayList<String>(Config.keySet()))
          if (s.startsWith("hint."))
            Config.put(s, false);
      }
    });
  }
  
  @Override
  public void dispose() {
    super.dispose();
    // Close the network in the background while a splash window is shown, then exit.
    JWindow pleaseWait = new SplashWindow("Shutting down network..");
    pleaseWait.setVisible(true);
    // Closing runs off the calling thread while the splash is shown, and System.exit follows even
    // if close throws.
    new Thread() {
      @Override
      public void run() {
        try {
          panel.network.close();
        }
        catch (Exception e1) {
          e1.printStackTrace();
        }
        System.exit(0);
      }
    }.start();
  }
  
}
