/*
 * Changes what closing a frame does. When java.awt.SystemTray can be loaded and used, a tray icon
 * is added whose action shows and restores the frame, and closing then just hides it. If any step
 * of that fails, closing iconifies the frame and leaves it open.
 */
package de.ixnelin.dc.chat;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class MinimizeOnClose {
  
  public MinimizeOnClose(final JFrame frame) {
    try {
      // Use reflection so this class still loads where the SystemTray API is missing.
      Class<?> systemTrayClass = Class.forName("java.awt.SystemTray");
      Class<?> trayIconClass = Class.forName("java.awt.TrayIcon");
      // getSystemTray is static, hence the null receiver.
      Object systemTray = systemTrayClass.getDeclaredMethod("getSystemTray").invoke(null);
      Image img = new ImageIcon(MinimizeOnClose.class.getResource("/dc.png")).getImage();
      Object trayIcon = trayIconClass.getConstructor(Image.class).newInstance(img); 
      systemTrayClass.getMethod("add", trayIconClass).invoke(systemTray, trayIcon);
      ActionListener openOnClick = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          frame.setVisible(true);
          frame.setState(Frame.NORMAL);
        }
      };
      // The icon's action brings the hidden frame back in normal state.
      trayIconClass.getMethod("addActionListener", ActionListener.class).invoke(trayIcon, openOnClick);
      // Set only after the icon is installed, so the frame is hidden on close only when there is
      // an icon to bring it back.
      frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }
    catch (Exception e) {
      // Without a system tray, closing the frame only iconifies it.
      frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      // DO_NOTHING_ON_CLOSE leaves the frame open, so this listener alone decides what a close
      // request does.
      frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent e) {
          frame.setState(Frame.ICONIFIED);
        }                  
      });
    }
  }
  
}
