/*
 * Shows each participant id in the list as its nickname from MainPanel. A key icon marks ids for
 * which the network's key manager reports a verified key, and a blank icon marks the rest.
 */
package de.ixnelin.dc.chat;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

public class ParticipantRenderer extends DefaultListCellRenderer {

  private final MainPanel main;
  private static final ImageIcon KEY_ICON = new ImageIcon(ParticipantRenderer.class.getResource("/key.png"));
  private static final ImageIcon EMPTY_ICON = new ImageIcon(ParticipantRenderer.class.getResource("/empty.png"));
  
  public ParticipantRenderer(MainPanel mainPanel) {
    main = mainPanel;
  }

  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    String v = main.getNick((String) value);
    // If no nickname comes back, the id itself is shown.
    JLabel l = (JLabel) super.getListCellRendererComponent(list, v == null ? value : v, index, isSelected,
        cellHasFocus);
    // Asked each time a cell is painted, so a newly verified key shows after the list repaints.
    if (main.network.getKeyManager().hasKeyVerified((String) value))
      l.setIcon(KEY_ICON);
    else
      l.setIcon(EMPTY_ICON);
    return l;
  }
  

}
