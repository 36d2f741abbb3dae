/*
 * Shows each non-empty, non-collision message in a small undecorated window, placed by the
 * notify.message.location setting. The window is hidden on the event thread eight seconds after it
 * first appears. Clicking it shows and restores the given frame and moves focus to the given
 * component.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.network.AsynchronousNetwork;
import de.ixnelin.dc.util.Config;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

/**
 * A popup window shown for a few seconds when a new message arrives.
 */
public class NotifyMessage extends JWindow implements AsynchronousNetwork.Callback {
  
  public NotifyMessage(final JFrame focusFrame, final Component focusComponent) {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        focusFrame.setVisible(true);
        focusFrame.setState(Frame.NORMAL);
        focusComponent.requestFocus();
      }
    });
  }

  public synchronized void received(Message msg) {
    if (msg.isCollision())
      return;
    if (msg.isEmpty())
      return;
    JPanel p = createPanel();
    setContentPane(p);
    JLabel label = new JLabel();
    // Turns off HTML rendering so message text beginning with <html> appears literally.
    label.putClientProperty("html.disable", Boolean.TRUE);
    label.setText(msg.text);
    p.add(label);
    pack();
    setLocation(parseLocation(Config.get("notify.message.location", "-0,-24")));
    // A message that arrives while the window is visible only replaces its content and position;
    // no new timer starts, so the window still hides eight seconds after it first appeared.
    if (isVisible())
      return;
    setVisible(true);
    new Thread() {
      @Override
      public void run() {
        try {
          // An interrupt only ends the wait early.
          Thread.sleep(8000);
        }
        catch (InterruptedException e) {}
        // Hiding is queued to the event thread, where Swing components are changed.
        EventQueue.invokeLater(new Runnable() {
          public void run() {
            setVisible(false);
          }
        });
      }
    }.start();
  }

  /**
   * Accepts two signed integers written back to back, e.g. '-0-24'. A leading minus measures from
   * the right or bottom edge, so '-0' still means the right edge: x = screen width - window width
   * and y = -24 + screen height - window height. Text that does not match puts the window at the
   * bottom right, 24 pixels above the bottom.
   */
  private Point parseLocation(String s) {
    Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); 
    Matcher m = Pattern.compile("([-+]?[0-9]+)([-+]?[0-9]+)").matcher(s);
    if (!m.matches())
      return new Point(screen.width - getWidth(), screen.height - getHeight() - 24);
    Point p = new Point();
    p.x = Integer.parseInt(m.group(1));
    p.y = Integer.parseInt(m.group(2));
    if (m.group(1).startsWith("-"))
      p.x += screen.width - getWidth();
    if (m.group(2).startsWith("-"))
      p.y += screen.height - getHeight();
    return p;
  }

  /**
   * A fresh panel for each message, so the previous notification's content is dropped.
   */
  private JPanel createPanel() {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Color.black),
        BorderFactory.createEmptyBorder(10, 10, 10, 10)));
    p.setBackground(new Color(240, 240, 255));
    return p;
  }

  public void participants(Collection<String> participants) {}

  public void relogin() {}

  public void broken() {}

}
