package de.ixnelin.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.ixnelin.dc.chat.MainFrame;
import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.network.AsynchronousNetwork;
import de.ixnelin.dc.network.NetworkFactory;
import de.ixnelin.dc.network.Sync2AsyncNetwork;
import de.ixnelin.dc.network.XmlRpcServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.text.JTextComponent;

import redstone.xmlrpc.XmlRpcProxy;

/**
 * Test support: the DC server as its Main starts it, scenarios in processes of their own (one
 * participant a process), and a user's view of the windows.
 */
public class Dc {

  private static final String PASSED = "scenario passed";

  /** A child process runs the static method args[1] of class args[0]: it says so when it passes, exit code 99 when not. */
  public static void main(String[] args) {
    try {
      // the event dispatch thread runs before a scenario opens its first window
      EventQueue.invokeAndWait(() -> {
      });
      Class.forName(args[0]).getMethod(args[1]).invoke(null);
      System.out.println(PASSED);
      System.exit(0);
    } catch (Throwable t) {
      t.printStackTrace();
      System.exit(99);
    }
  }

  private static boolean serverStarted;

  public static synchronized void server() throws Exception {
    if (serverStarted) return;
    Thread t = new Thread(() -> {
      try {
        de.ixnelin.dc.server.Main.main(new String[0]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    t.setDaemon(true);
    t.start();
    until(() -> {
      try {
        new Socket("localhost", 3000).close();
        return true;
      } catch (Exception e) {
        return false;
      }
    });
    serverStarted = true;
  }

  public static XmlRpcServer proxy() throws Exception {
    return (XmlRpcServer) XmlRpcProxy.createProxy(new URL("http://localhost:3000/xmlrpc/"), "server",
        new Class[]{XmlRpcServer.class}, true);
  }

  /** Waits until no participant of the server has an id starting with prefix. */
  public static void gone(String prefix) throws Exception {
    XmlRpcServer server = proxy();
    until(() -> server.getParticipants().stream().noneMatch(p -> p.startsWith(prefix)));
  }

  public static void until(Callable<Boolean> condition) throws Exception {
    for (long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(100))
      if (System.currentTimeMillis() > end) fail("timed out");
  }

  /** Runs a scenario in its own process and fails unless it passes. */
  public static void run(Class<?> c, String scenario, String... props) throws Exception {
    server();
    Child child = new Child(c, scenario, props);
    assertEquals("scenario " + scenario, 0, child.exit());
    assertTrue("scenario " + scenario + " ended early", child.lines.contains(PASSED));
  }

  /**
   * A scenario in a process of its own, with a fresh user.home. props are "key=value" system
   * properties, or environment variables where the key is upper case.
   */
  public static class Child {
    public final Process process;
    public final List<String> lines = new CopyOnWriteArrayList<String>();
    public final File home;
    private final Thread reader;

    public Child(Class<?> c, String scenario, String... props) throws Exception {
      home = Files.createTempDirectory("dc").toFile();
      new File(home, ".dc").createNewFile();
      List<String> cmd = new ArrayList<String>();
      cmd.add(System.getProperty("java.home") + "/bin/java");
      cmd.add("-cp");
      cmd.add(System.getProperty("java.class.path"));
      cmd.add("-Duser.home=" + home);
      cmd.add("-Dserver.url=http://localhost:3000");
      cmd.add("-Dgpg.command=nogpg");
      cmd.add("-Dhint.gpgnoexec=true");
      cmd.add("-Dcheckforupdates=false");
      Map<String, String> env = new HashMap<String, String>();
      for (String p : props) {
        String key = p.substring(0, p.indexOf('='));
        if (key.equals(key.toUpperCase()))
          env.put(key, p.substring(key.length() + 1));
        else
          cmd.add("-D" + p);
      }
      cmd.add(Dc.class.getName());
      cmd.add(c.getName());
      cmd.add(scenario);
      ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
      pb.environment().putAll(env);
      process = pb.start();
      reader = new Thread(() -> {
        try {
          BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
          for (String line; (line = in.readLine()) != null; lines.add(line))
            System.out.println(scenario + "> " + line);
        } catch (Exception e) {
        }
      });
      reader.start();
    }

    /** Waits for an output line that contains s. */
    public String await(String s) throws Exception {
      until(() -> lines.stream().anyMatch(l -> l.contains(s)));
      return lines.stream().filter(l -> l.contains(s)).findFirst().get();
    }

    public void send(String line) throws Exception {
      process.getOutputStream().write((line + "\n").getBytes("UTF-8"));
      process.getOutputStream().flush();
    }

    public int exit() throws Exception {
      process.getOutputStream().close();
      if (!process.waitFor(120, TimeUnit.SECONDS)) {
        process.destroyForcibly();
        fail("still running");
      }
      reader.join(5000);
      return process.exitValue();
    }
  }

  /**
   * The other participant: joins as the chat client does, prints "id: ", what it receives
   * ("got: ") and the participants, sends each line of its input, and closes at the end of it.
   */
  public static void peer() throws Exception {
    Crypto crypto = NetworkFactory.getCrypto();
    XmlRpcServer server = NetworkFactory.getServer();
    AsynchronousNetwork network = new Sync2AsyncNetwork(
        NetworkFactory.createSynchronousNetwork(crypto, server), server.roundTime());
    network.register(new AsynchronousNetwork.Callback() {
      public void received(Message msg) {
        if (!msg.isEmpty()) System.out.println("got: " + msg.text);
      }

      public void participants(Collection<String> participants) {
        System.out.println("participants: " + participants);
      }

      public void relogin() {
      }

      public void broken() {
        System.out.println("broken");
      }
    });
    System.out.println("id: " + crypto.id());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; )
      network.send(new Message(line));
    network.close();
  }

  public static Child peer(String... props) throws Exception {
    Child peer = new Child(Dc.class, "peer", props);
    peer.await("id: ");
    return peer;
  }

  /** Starts the chat client as its Main does and returns its window once it takes part in a round. */
  public static MainFrame chat() throws Exception {
    de.ixnelin.dc.chat.Main.main(new String[0]);
    MainFrame f = (MainFrame) window("DC-Network Java Client");
    until(() -> f.panel.participants.getModel().getSize() > 0);
    return f;
  }

  /**
   * Waits for a showing window whose title or text holds s, and gives it the moment that a user
   * takes before answering (a modal dialog answered at once can end the next one unanswered).
   */
  public static Window window(String s) throws Exception {
    Window[] found = new Window[1];
    until(() -> {
      for (Window w : Window.getWindows())
        if (w.isShowing() && text(w).contains(s)) found[0] = w;
      return found[0] != null;
    });
    Thread.sleep(300);
    return found[0];
  }

  /** The titles, labels, button and field texts of c and all it holds. */
  public static String text(Component c) {
    StringBuilder s = new StringBuilder();
    if (c instanceof Frame) s.append(((Frame) c).getTitle()).append('\n');
    if (c instanceof Dialog) s.append(((Dialog) c).getTitle()).append('\n');
    if (c instanceof JLabel) s.append(((JLabel) c).getText()).append('\n');
    if (c instanceof AbstractButton) s.append(((AbstractButton) c).getText()).append('\n');
    if (c instanceof JTextComponent) s.append(((JTextComponent) c).getText()).append('\n');
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        s.append(text(child));
    return s.toString();
  }

  /** The components of a type in c, in the order of the layout. */
  public static <T> List<T> all(Component c, Class<T> type) {
    List<T> found = new ArrayList<T>();
    if (type.isInstance(c)) found.add(type.cast(c));
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        found.addAll(all(child, type));
    return found;
  }

  /** Waits for the window that shows text, presses its button and waits until it has closed. */
  public static void answer(String text, String button) throws Exception {
    Window w = window(text);
    click(w, button);
    until(() -> !w.isShowing());
  }

  /** Right-clicks the entry of a list (null: where there is none), as a user opens its popup menu. */
  public static void popup(JList<?> list, Object entry) throws Exception {
    EventQueue.invokeLater(() -> {
      int i = 0;
      while (entry != null && !entry.equals(list.getModel().getElementAt(i)))
        i++;
      Point p = entry == null ? new Point() : list.indexToLocation(i);
      list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, 0, 0, p.x + 2, p.y + 2, 1, true, MouseEvent.BUTTON3));
    });
  }

  /** Opens the popup menu of an entry of a list and chooses an item of it. */
  public static void choose(JList<?> list, Object entry, String item) throws Exception {
    until(() -> {
      popup(list, entry);
      Thread.sleep(300);
      for (Window w : Window.getWindows())
        for (AbstractButton b : all(w, AbstractButton.class))
          if (b.isShowing() && item.equals(b.getText())) {
            EventQueue.invokeLater(b::doClick);
            return true;
          }
      return false;
    });
  }

  /** Presses the button labelled text, as a user would, without waiting for what it opens. */
  public static void click(Component c, String text) throws Exception {
    until(() -> all(c, AbstractButton.class).stream().anyMatch(b -> text.equals(b.getText())));
    for (AbstractButton b : all(c, AbstractButton.class))
      if (text.equals(b.getText())) {
        EventQueue.invokeLater(b::doClick);
        return;
      }
  }
}
