/*
 * Shows a message with a "Don't show again" box unless the config option is already true; ticking
 * the box stores true there.
 */
package de.ixnelin.dc.util;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

public class MessageHint {
	public static void showMessageDialog(String message, String configOption) {
		if(Config.is(configOption)) return;
		JCheckBox check = new JCheckBox("Don't show again");
		JOptionPane.showMessageDialog(null, new Object[] {message, check});
		if(check.isSelected()) {
			Config.put(configOption, true);
		}
	}
}
