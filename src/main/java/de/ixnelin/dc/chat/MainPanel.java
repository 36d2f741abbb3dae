/*
 * Main chat view: a split pane with an HTML transcript and a participant list, plus a nick field
 * and an input line. Typed lines go out through the asynchronous network. The network's callbacks
 * add lines to the transcript buffer, which is rendered again on the event thread. Listeners added
 * with addCallbackListener get received, relogin and participants before the panel handles them,
 * but not broken. Nicknames per participant id are cached, and the crypto's nick is used when none
 * is stored yet.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.gpg.Gpg;
import de.ixnelin.dc.gpg.GpgCommandExecutor;
import de.ixnelin.dc.network.AsynchronousNetwork;
import de.ixnelin.dc.network.AsynchronousNetwork.Callback;
import de.ixnelin.dc.util.GBC;
import de.ixnelin.dc.util.StreamUtils;

import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class MainPanel extends JPanel implements ActionListener, Callback {

  /**
   * Growing HTML transcript that starts with the welcome text; the closing tags are added only
   * when it is rendered, so later lines can still be appended.
   */
  private StringBuffer messages = new StringBuffer("<html><body><tt>"
      + StreamUtils.readRessource("/welcome.msg") + "<p>");
  private JEditorPane messagesField = new JEditorPane("text/html; charset=UTF-8", "");
  private JTextField nick = new JTextField(getRandomNick(), 5);
  private final Map<String, String> nicknames = new HashMap<String, String>();
  private Vector<String> participantsData = new Vector<String>();
  private final Crypto crypto;
  /**
   * Stays false until the first participant list arrives, so that list is not reported as everyone
   * joining.
   */
  private boolean gotFirstMessage = false;

  public final JTextField next = new JTextField();
  public final JList participants = new JList(new DefaultListModel());
  public final AsynchronousNetwork network;
  private final Collection<Callback> listener = new LinkedList<Callback>();
  
  /**
   * Replaces the whole editor content from the buffer and moves the caret to the end so the newest
   * line is in view; the length check avoids a caret position of -1 on an empty document.
   */
  private Runnable updateMessageField = new Runnable() {
    public void run() {
      messagesField.setText(messages.toString() + "</body></html>");
      if (messagesField.getDocument().getLength() > 0)
        messagesField.setCaretPosition(messagesField.getDocument().getLength() - 1);
    }
  };
  
  public MainPanel(Crypto crypto, AsynchronousNetwork network) {
    this.crypto = crypto;
    this.network = network;
    network.register(this);
    setBorder(BorderFactory.createEmptyBorder(6, 2, 2, 2));
    setLayout(new GridBagLayout());
    final JSplitPane split = new JSplitPane(
        JSplitPane.HORIZONTAL_SPLIT,
        new JScrollPane(messagesField),
        new JScrollPane(participants));
    add(split, GBC.eol().fill());
    split.setOneTouchExpandable(true);
    // A fixed pixel position until the panel is shown; componentShown then moves the divider to
    // 80% of the width.
    split.setDividerLocation(800);
    messagesField.setEditable(false);
    JPanel msgEdit = new JPanel(new GridBagLayout());
    msgEdit.add(nick, GBC.std());
    msgEdit.add(Box.createHorizontalStrut(6), GBC.std());
    msgEdit.add(next, GBC.std().fill(GridBagConstraints.HORIZONTAL));
    add(msgEdit, GBC.eol().fill(GridBagConstraints.HORIZONTAL).insets(0, 6, 0, 0));
    next.addActionListener(this);
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentShown(ComponentEvent e) {
        split.setDividerLocation(.8);
        next.requestFocusInWindow();
      }
    });
    // participants popup
    participants.addMouseListener(new PopupMenu(
        this,
        crypto instanceof Gpg ? new GpgCommandExecutor() : null));
    participants.setCellRenderer(new ParticipantRenderer(this));
    // Renders the welcome text right away on the constructing thread.
    updateMessageField.run();
    Version.checkForUpdates();
  }

  private static String getRandomNick() {
    String[] nicks = StreamUtils.readRessource("/nicknames.txt").split("\n");
    return nicks[(int) (Math.random() * nicks.length)];
  }

  /**
   * Appends one timestamped line. Notices are in italics, and chat lines have the text before the
   * first colon in bold, e.g. 'bob: hi' becomes <b>bob</b>: hi.
   */
  private void append(String message, boolean system) {
    messages.append("<small><font color='gray'>");
    DateFormat sdf = SimpleDateFormat.getTimeInstance();
    sdf.setTimeZone(TimeZone.getDefault());
    messages.append(sdf.format(Calendar.getInstance().getTime()));
    messages.append("</font></small> ");
    // every line, a chat line or a notice, is shown as text
    message = message.replace("<", "&lt;");
    if (system) {
      messages.append("<i>");
      messages.append(message);
      messages.append("</i>");
    }
    else {
      int colon = message.indexOf(':');
      if (colon != -1) {
        messages.append("<b>");
        messages.append(message.substring(0, colon));
        messages.append("</b>");
        // substring(colon) keeps the colon, so it is printed right after the bold name.
        message = message.substring(colon);
      }
      messages.append(message);
    }
    messages.append("<br>");
    // Rendering is queued on the event thread, since append is also reached from the network
    // callbacks.
    EventQueue.invokeLater(updateMessageField);
  }

  public void actionPerformed(ActionEvent e) {
    String nick = getNick();
    // Each message carries the nick as a 'nick: text' prefix, which append later splits at the
    // first colon for display.
    network.send(new Message(nick + ": " + next.getText()));
    next.setText("");
  }

  private String getNick() {
    String n = nick.getText();
    if (n.equals("")) n = "anonymous";
    return n;
  }

  /**
   * Assigns a nickname to the participant with the given id.
   * @param id
   * @param nick
   */
  public void setNick(String id, String nick) {
    nicknames.put(id, nick);
  }

  /**
   * Returns a locally set nickname first; on a miss it asks the crypto and caches the answer, so a
   * later setNick overrides it.
   */
  public String getNick(String id) {
    String n = nicknames.get(id);
    if (n != null)
      return n;
    n = crypto.getNick(id);
    setNick(id, n);
    return n;
  }

  /**
   * Registered listeners see every message, empty ones included; only non-empty messages reach the
   * transcript.
   */
  public synchronized void received(Message msg) {
    for (Callback l : listener)
      l.received(msg);
    if (!msg.isEmpty())
      append(msg.text, false);
  }

  public synchronized void relogin() {
    for (Callback l : listener)
      l.relogin();
    append("Logged out. Start login again..", true);
  }

  /**
   * Compares the new list with the previous one. Old [a, b] and new [b, c] give 'a left' and then
   * 'c joined', with ids shown through getNick.
   */
  public synchronized void participants(Collection<String> participants) {
    for (Callback l : listener)
      l.participants(participants);
    if (gotFirstMessage) {
      for (String s : participantsData)
        if (!participants.contains(s))
          append(getNick(s) + " left", true);
      for (String s : participants)
        if (!participantsData.contains(s))
          append(getNick(s) + " joined", true);
    }
    gotFirstMessage = true;
    // A copy is kept, so later changes to the caller's collection do not affect the next
    // comparison.
    participantsData = new Vector<String>(participants);
    this.participants.setListData(participantsData);
  }

  public synchronized void addCallbackListener(Callback callback) {
    listener.add(callback);
  }

  /**
   * Only a notice is added to the transcript; registered listeners are not called.
   */
  public void broken() {
    append("broken message", true);
  }

}
