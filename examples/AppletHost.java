/*
 * Example: does the part of a browser's applet host for MainApplet, and no more. The applet's
 * code base is the server URL given as the argument; closing the window stops the applet.
 *
 *   java -cp target/dc.jar examples/AppletHost.java http://localhost:3000/
 */
import de.ixnelin.dc.chat.MainApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

public class AppletHost {

  public static void main(String[] args) throws Exception {
    final URL codeBase = new URL(args[0]);
    final MainApplet applet = new MainApplet();
    applet.setStub(new AppletStub() {
      public boolean isActive() {
        return true;
      }

      public URL getDocumentBase() {
        return codeBase;
      }

      public URL getCodeBase() {
        return codeBase;
      }

      public String getParameter(String name) {
        return null;
      }

      public AppletContext getAppletContext() {
        return null;
      }

      public void appletResize(int width, int height) {
      }
    });
    JFrame frame = new JFrame("DC applet");
    frame.add(applet);
    frame.setSize(800, 600);
    frame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        applet.stop();
        System.exit(0);
      }
    });
    applet.init();
    applet.start();
    frame.setVisible(true);
  }
}
