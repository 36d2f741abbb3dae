/*
 * Checks that MainApplet, placed in the example AppletHost, joins the server at its code base,
 * trades lines with a peer process and leaves the server when stopped. Dc.run gives the scenario a
 * process of its own, in which the host can call System.exit.
 */
package de.ixnelin.dc.chat;

import static org.junit.Assert.assertEquals;

import de.ixnelin.dc.Dc;
import de.ixnelin.dc.Dc.Child;

import javax.swing.JTextField;

import org.junit.Test;

public class AppletTest {

  /** Job 24: in the example host the applet shows the chat, on the server of its code base; stop() leaves. */
  @Test
  public void applet() throws Exception {
    Dc.run(AppletTest.class, "inHost");
  }

  public static void inHost() throws Exception {
    // AppletHost lives in the default package and is loaded by name, so it must be on the child's
    // class path.
    Class.forName("AppletHost").getMethod("main", String[].class).invoke(null, (Object) new String[]{"http://localhost:3000/"});
    MainApplet applet = Dc.all(Dc.window("DC applet"), MainApplet.class).get(0);
    MainPanel panel = Dc.all(applet, MainPanel.class).get(0);
    Child peer = Dc.peer("loginname=bob");
    // The applet's participant id is expected to start with "applet-"; the peer prints that when
    // it appears in its participant list.
    peer.await("applet-");
    peer.send("bob: to the applet");
    Dc.until(() -> ChatTest.pane(panel, false).contains("bob: to the applet"));
    Dc.all(panel, JTextField.class).get(0).setText("app");
    panel.next.setText("from the applet");
    panel.next.postActionEvent();
    peer.await("got: app: from the applet");
    applet.stop();
    // Waiting until no "applet-" participant is left shows that stop() logged the applet out.
    Dc.gone("applet-");
    assertEquals(0, peer.exit());
  }
}
