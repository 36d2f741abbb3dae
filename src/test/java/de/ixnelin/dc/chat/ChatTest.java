/*
 * Drives the chat client end to end. Each JUnit test hands a static scenario to Dc.run, which runs
 * it in its own process against the shared local server. The scenario steers the real windows
 * through Dc's helpers and often talks to a peer process that prints what it receives. Helpers at
 * the top read the messages pane, type a line, render participant entries and reach the renderer's
 * icons by reflection. Most scenarios close the client's network as their last step, while the
 * exit scenarios sleep and then fail if the process has not already ended.
 */
package de.ixnelin.dc.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnelin.dc.Dc;
import de.ixnelin.dc.Dc.Child;
import de.ixnelin.dc.network.AsynchronousNetwork.Callback;
import de.ixnelin.dc.util.Config;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ChatTest {

  /** The messages pane as HTML, or as the text that it shows. */
  static String pane(Component f, boolean html) throws Exception {
    JEditorPane pane = Dc.all(f, JEditorPane.class).get(0);
    // The HTML form lets checks see markup such as "<b>bob</b>"; the document text is what the
    // user reads, as in "bob joined".
    return html ? pane.getText() : pane.getDocument().getText(0, pane.getDocument().getLength());
  }

  static void type(MainFrame f, String nick, String line) {
    // The panel's first text field holds the nick; postActionEvent on the input line sends it as
    // pressing Enter would.
    Dc.all(f.panel, JTextField.class).get(0).setText(nick);
    f.panel.next.setText(line);
    f.panel.next.postActionEvent();
  }

  /** What the list shows for id, rendered on the event thread that paints the list with the same label. */
  public static JLabel render(MainFrame f, String id) throws Exception {
    JLabel shown = new JLabel();
    EventQueue.invokeAndWait(() -> {
      JList list = f.panel.participants;
      // The renderer is asked for row 0, unselected and unfocused. Text and icon are copied into a
      // fresh label because the returned component may be reused for the next cell.
      JLabel l = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, id, 0, false, false);
      shown.setText(l.getText());
      shown.setIcon(l.getIcon());
    });
    return shown;
  }

  public static Icon icon(String name) throws Exception {
    // Reads a private static icon of ParticipantRenderer by field name, such as "EMPTY_ICON".
    Field icon = ParticipantRenderer.class.getDeclaredField(name);
    icon.setAccessible(true);
    return (Icon) icon.get(null);
  }

  /** Starts a peer ("bob") and waits until it and the client list each other. */
  static Child withPeer(MainFrame f, String... props) throws Exception {
    // With no props the peer logs in as bob.
    Child peer = Dc.peer(props.length > 0 ? props : new String[]{"loginname=bob"});
    // Scenarios run with loginname=alice, so the client's id starts with "alice-" and shows up in
    // the peer's participants line.
    peer.await("alice-");
    // Two entries are the client itself and the peer.
    Dc.until(() -> f.panel.participants.getModel().getSize() == 2);
    return peer;
  }

  /** Job 2: the client logs in, unsigned here, and its title shows the revision and its nick. */
  @Test
  public void clientStart() throws Exception {
    Dc.run(ChatTest.class, "start", "loginname=alice");
  }

  public static void start() throws Exception {
    MainFrame f = Dc.chat();
    // The title carries revision 1 and the login name alice.
    assertEquals("DC-Network Java Client - 1 - alice", f.getTitle());
    Dc.until(() -> Dc.proxy().getParticipants().stream().anyMatch(p -> p.startsWith("alice-")));
    f.panel.network.close();
  }

  /** Job 3: a typed line goes out as "nick: text" and shows in every pane; no nick is "anonymous". */
  @Test
  public void chatLines() throws Exception {
    Dc.run(ChatTest.class, "lines", "loginname=alice");
  }

  public static void lines() throws Exception {
    MainFrame f = Dc.chat();
    Child peer = withPeer(f);
    type(f, "carol", "hello");
    peer.await("got: carol: hello");
    // An empty nick field must go out as "anonymous".
    type(f, "", "who?");
    peer.await("got: anonymous: who?");
    peer.send("bob: hi");
    Dc.until(() -> pane(f, true).contains("<b>bob</b>: hi") && pane(f, true).contains("<b>carol</b>: hello"));
    assertTrue(pane(f, true).contains("gray"));
    assertEquals(0, peer.exit());
    f.panel.network.close();
  }

  /** Jobs 4 and 5: lines sent in the same round both arrive, with either scheme. */
  @Test
  public void collisionScheme() throws Exception {
    Dc.run(ChatTest.class, "sameRound", "loginname=alice", "scheme=collision");
  }

  @Test
  public void reservationScheme() throws Exception {
    Dc.run(ChatTest.class, "sameRound", "loginname=alice", "scheme=reservation");
  }

  public static void sameRound() throws Exception {
    MainFrame f = Dc.chat();
    // The peer gets this process's own scheme property, so both sides use the same scheme.
    Child peer = withPeer(f, "loginname=bob", "scheme=" + System.getProperty("scheme"));
    type(f, "alice", "first");
    peer.await("got: alice: first");
    // Bob's line and alice's second line are sent back to back so they can meet in one round; both
    // must arrive and the peer must never print "broken".
    peer.send("bob: one");
    type(f, "alice", "two");
    peer.await("got: alice: two");
    peer.await("got: bob: one");
    Dc.until(() -> pane(f, true).contains("<b>bob</b>: one") && pane(f, true).contains("<b>alice</b>: two"));
    assertFalse(peer.lines.contains("broken"));
    assertEquals(0, peer.exit());
    f.panel.network.close();
  }

  /** Job 6: joined and left notices; nicks from the crypto, or set by hand; no key icon unsigned. */
  @Test
  public void participants() throws Exception {
    Dc.run(ChatTest.class, "joinedAndLeft", "loginname=alice");
  }

  public static void joinedAndLeft() throws Exception {
    MainFrame f = Dc.chat();
    Child peer = withPeer(f);
    // The peer prints "id: X"; substring(4) drops the four characters "id: " and leaves X.
    String bob = peer.await("id: ").substring(4);
    Dc.until(() -> pane(f, false).contains("bob joined"));
    assertEquals("bob", render(f, bob).getText());
    // Under nogpg nothing is signed, so the entry gets the empty icon instead of a key.
    assertSame(icon("EMPTY_ICON"), render(f, bob).getIcon());
    // The hand-set nick is kept with its markup and is then used in the "left" notice.
    f.panel.setNick(bob, "<i>Bobby</i>");
    assertEquals("<i>Bobby</i>", render(f, bob).getText());
    assertEquals(0, peer.exit());
    Dc.until(() -> pane(f, false).contains("<i>Bobby</i> left"));
    f.panel.network.close();
  }

  /** Jobs 7 and 8 without GnuPG: the participants' popup menu. */
  @Test
  public void popupMenu() throws Exception {
    Dc.run(ChatTest.class, "popup", "loginname=alice");
  }

  public static void popup() throws Exception {
    MainFrame f = Dc.chat();
    JList list = f.panel.participants;
    // Only the client's own entry is listed before any peer joins.
    Dc.until(() -> list.getModel().getSize() == 1);
    String own = (String) list.getModel().getElementAt(0);
    Dc.choose(list, own, "Set Nickname");
    Window input = Dc.window("Choose nickname for " + own);
    Dc.all(input, JTextField.class).get(0).setText("Ally");
    Dc.answer("Choose nickname for " + own, "OK");
    assertEquals("Ally", render(f, own).getText());

    Dc.choose(list, own, "Fetch key from keyserver");
    Dc.answer("No GnuPG available.", "OK");

    // After the list is emptied, a right-click where there is no entry must bring up the "Please
    // select an entry." hint.
    EventQueue.invokeAndWait(() -> list.setListData(new Object[0]));
    Dc.popup(list, null);
    Dc.answer("Please select an entry.", "OK");
    f.panel.network.close();
  }

  /** Job 9: the preferences dialog, with its key chooser, saves to ~/.dc. */
  @Test
  public void preferences() throws Exception {
    Dc.run(ChatTest.class, "editPreferences", "loginname=alice");
  }

  public static void editPreferences() throws Exception {
    MainFrame f = Dc.chat();
    // The first item of the second menu opens the preferences. invokeLater keeps the modal dialog
    // from blocking this thread.
    EventQueue.invokeLater(() -> f.getJMenuBar().getMenu(1).getItem(0).doClick());
    Window prefs = Dc.window("GnuPG keyserver");
    // The keyserver field is the fourth text field in layout order; reordering the dialog changes
    // the index.
    Dc.all(prefs, JTextField.class).get(3).setText("hkp://127.0.0.1:11371");
    // Clicking the checkbox turns the beep on, so notify.beep=true must appear in the saved file.
    Dc.click(prefs, "Beep on new messages");
    Dc.click(prefs, "Choose");
    // The dialogs are answered innermost first: the key chooser, then the preferences, then the
    // restart notice.
    Dc.answer("Choose secret key to use", "Cancel");
    Dc.answer("GnuPG keyserver", "OK");
    Dc.answer("Most settings require the application to restart", "OK");
    String saved = new String(Files.readAllBytes(new File(Config.configFileName()).toPath()));
    assertTrue(saved, saved.contains("gpg.keyserver=hkp://127.0.0.1:11371\n"));
    assertTrue(saved, saved.contains("notify.beep=true\n"));
    f.panel.network.close();
  }

  /** Job 10: Reset all warnings clears every hint. */
  @Test
  public void resetWarnings() throws Exception {
    Dc.run(ChatTest.class, "resetHints", "loginname=alice");
  }

  public static void resetHints() throws Exception {
    // The hints are stored before the client starts, so the reset must remove keys that were
    // already present.
    Config.put("hint.one", true);
    Config.put("hint.two", true);
    Config.put("hint.three", true);
    MainFrame f = Dc.chat();
    // invokeAndWait makes sure the reset has run before the keys are checked.
    EventQueue.invokeAndWait(() -> f.getJMenuBar().getMenu(1).getItem(1).doClick());
    for (String key : Config.keySet())
      assertFalse(key, key.startsWith("hint."));
    f.panel.network.close();
  }

  /** Job 11: File > Quit and closing the window log out and exit. */
  @Test
  public void quitAndClose() throws Exception {
    Dc.server();
    Child peer = Dc.peer("loginname=bob");
    try {
      for (String how : new String[]{"quit", "close"}) {
        // The login name equals the way of leaving, so each client's id starts with "quit-" or
        // "close-". This runs Child directly and only needs exit code 0, since a clean exit never
        // prints the passed line.
        Child c = new Child(ChatTest.class, "leave", "loginname=" + how, "how=" + how);
        peer.await(how + "-");
        assertEquals(0, c.exit());
        // Waits until the peer's latest line, its newest participants list, no longer holds the
        // departed id.
        Dc.until(() -> !peer.lines.get(peer.lines.size() - 1).contains(how + "-"));
      }
      assertFalse(peer.lines.contains("broken"));
    } finally {
      // The peer is ended in finally so its process does not outlive a failed assertion.
      assertEquals(0, peer.exit());
    }
  }

  public static void leave() throws Exception {
    MainFrame f = Dc.chat();
    Dc.until(() -> f.panel.participants.getModel().getSize() == 2);
    if (System.getProperty("how").equals("quit"))
      EventQueue.invokeLater(() -> f.getJMenuBar().getMenu(0).getItem(0).doClick());
    else
      EventQueue.invokeLater(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
    // Quit or close must end the process within 30 s; otherwise fail makes Dc exit with 99 instead
    // of 0.
    Thread.sleep(30000);
    fail("still running");
  }

  /** Job 12: with notify.beep, a beep goes with each line. */
  @Test
  public void beep() throws Exception {
    Dc.run(ChatTest.class, "beepOnLine", "loginname=alice", "notify.beep=true");
  }

  @SuppressWarnings("unchecked")
  public static void beepOnLine() throws Exception {
    MainFrame f = Dc.chat();
    // MainPanel's private "listener" field is read as the collection of callbacks. If no
    // BeepOnNewMessage is registered, beep stays null and the call below throws.
    Field listener = MainPanel.class.getDeclaredField("listener");
    listener.setAccessible(true);
    Callback beep = null;
    for (Callback c : (Collection<Callback>) listener.get(f.panel))
      if (c instanceof BeepOnNewMessage) beep = c;
    beep.received(new de.ixnelin.dc.common.Message("bob: ring"));
    f.panel.network.close();
  }

  /** Job 13: with notify.message, a line pops up where set for 8 s; a click brings the chat back. */
  @Test
  public void notifyMessage() throws Exception {
    // The location "+10+20" is expected to place the popup at point (10, 20).
    Dc.run(ChatTest.class, "popupLine", "loginname=alice", "notify.message=true", "notify.message.location=+10+20");
  }

  public static void popupLine() throws Exception {
    MainFrame f = Dc.chat();
    Child peer = withPeer(f);
    peer.send("bob: ping");
    Window note = Dc.window("bob: ping");
    assertTrue(note instanceof NotifyMessage);
    assertEquals(new Point(10, 20), note.getLocation());
    // The frame is iconified first, so its return to NORMAL can only come from the click on the
    // popup.
    f.setState(Frame.ICONIFIED);
    EventQueue.invokeLater(() -> note.dispatchEvent(new MouseEvent(note, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
    Dc.until(() -> f.getState() == Frame.NORMAL);
    Dc.until(() -> !note.isShowing());
    assertEquals(0, peer.exit());
    f.panel.network.close();
  }

  /** Job 14: with behaviour.minimizeonclose and no tray, closing the window iconifies it. */
  @Test
  public void minimizeOnClose() throws Exception {
    Dc.run(ChatTest.class, "iconify", "loginname=alice", "behaviour.minimizeonclose=true");
  }

  public static void iconify() throws Exception {
    MainFrame f = Dc.chat();
    // Main sets DISPOSE_ON_CLOSE, so a still displayable frame shows that closing iconified the
    // window instead of disposing it.
    EventQueue.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
    Dc.until(() -> f.getState() == Frame.ICONIFIED);
    assertTrue(f.isDisplayable());
    f.panel.network.close();
  }

  /** Job 18: an unreachable server: More Info shows the trace, Save and Exit stores the new URL. */
  @Test
  public void serverUnreachable() throws Exception {
    Dc.server();
    // Nothing is expected to listen on port 9. The scenario must end with exit code 1, leaving the
    // URL typed into the dialog in the child's own ~/.dc.
    Child c = new Child(ChatTest.class, "unreachable", "server.url=http://localhost:9");
    assertEquals(1, c.exit());
    String saved = new String(Files.readAllBytes(new File(c.home, ".dc").toPath()));
    assertTrue(saved, saved.contains("server.url=http://localhost:3000\n"));
  }

  public static void unreachable() throws Exception {
    // Main runs on a thread of its own so that this thread can answer its dialogs.
    new Thread(() -> Main.main(new String[0])).start();
    Dc.answer("Could not contact to http://localhost:9", "More Info");
    Dc.answer("XmlRpcException", "OK");
    Window w = Dc.window("Problem contacting server");
    Dc.all(w, JTextField.class).get(0).setText("http://localhost:3000");
    Dc.click(w, "Save and Exit");
    // Save and Exit must end the process; if it does not, the scenario returns and exits with 0,
    // which fails the expected 1.
    Thread.sleep(30000);
  }

  /** Job 19: an uncaught exception shows Continue and More Info (version, trace); out of memory its own. */
  @Test
  public void uncaughtException() throws Exception {
    Dc.run(ChatTest.class, "uncaught", "loginname=alice");
  }

  /**
   * Both throwables reach the default handler that Main installed.
   */
  public static void uncaught() throws Exception {
    MainFrame f = Dc.chat();
    new Thread(() -> {
      throw new IllegalStateException("boom");
    }).start();
    Dc.answer("Unexpected Exception", "More Info");
    assertTrue(Dc.text(Dc.window("Version: 1")).contains("boom"));
    Dc.answer("Version: 1", "OK");
    new Thread(() -> {
      // An OutOfMemoryError must get its own dialog instead of the generic one.
      throw new OutOfMemoryError();
    }).start();
    Dc.answer("You are out of memory", "OK");
    f.panel.network.close();
  }

  /** Job 20: a newer revision at the update URL is reported. */
  @Test
  public void updateCheck() throws Exception {
    File hosts = File.createTempFile("hosts", null);
    Files.write(hosts.toPath(), "127.0.0.1 updates.example\n".getBytes());
    Dc.run(ChatTest.class, "newerRevision", "jdk.net.hosts.file=" + hosts, "checkforupdates=true");
  }

  public static void newerRevision() throws Exception {
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    http.createContext("/dc-revision.html", x -> {
      // The page reports revision 2, above the running revision 1, which should trigger the
      // notice.
      byte[] b = "<title>Revision 2: /</title>".getBytes();
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    http.start();
    // The check runs on another thread so that this one can answer its dialog.
    new Thread(Version::checkForUpdates).start();
    Dc.answer("Version 2 is available, while you are running 1", "OK");
  }
}
