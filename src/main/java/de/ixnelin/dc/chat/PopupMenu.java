/*
 * Opens a context menu over the participant list on the platform's popup trigger, for the entry
 * nearest the pointer. From the menu the user can set a local nickname for that participant
 * through MainPanel. The user can also fetch the participant's key with the GnuPG executor, which
 * is null when the crypto is not GnuPG.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.gpg.GpgCommandExecutor;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class PopupMenu extends MouseAdapter {

  private final MainPanel main;
  private final GpgCommandExecutor gpg;
  
  public PopupMenu(MainPanel mainPanel, GpgCommandExecutor gpg) {
    main = mainPanel;
    this.gpg = gpg;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    // Checked on both press and release because platforms differ in which of the two is the popup
    // trigger.
    if (e.isPopupTrigger())
      popup(e.getPoint());
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    if (e.isPopupTrigger())
      popup(e.getPoint());
  }

  private void popup(Point point) {
    // locationToIndex returns the nearest cell even below the last entry, and -1 only when the
    // list is empty.
    int index = main.participants.locationToIndex(point);
    final String sel = index == -1 ? null : (String) main.participants.getModel()
        .getElementAt(index);
    if (sel == null) {
      JOptionPane.showMessageDialog(main, "Please select an entry.");
      return;
    }
    JPopupMenu p = new JPopupMenu();
    p.add(new AbstractAction("Set Nickname") {
      public void actionPerformed(ActionEvent e) {
        // A cancelled dialog yields null, which is stored; getNick then treats the id as unknown
        // and asks the crypto again.
        main.setNick(sel, JOptionPane.showInputDialog("Choose nickname for " + sel));
        main.participants.invalidate();
      }
    });
    p.add(new AbstractAction("Fetch key from keyserver") {
      public void actionPerformed(ActionEvent e) {
        if (gpg == null) {
          JOptionPane.showMessageDialog(null, "No GnuPG available.");
          return;
        }
        // A null result means success; anything else is an error text to show.
        String error = gpg.fetchKey(sel);
        JOptionPane.showMessageDialog(null, error == null ? "Key fetched." : error);
      }
    });
    p.show(main.participants, point.x, point.y);
  }

}
