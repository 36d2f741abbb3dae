/*
 * Shows Swing dialogs that let the user pick an existing secret key or generate a new one, and
 * returns the chosen key id, or null on cancel or failure. selectPrivate lists the display strings
 * from a key map and returns the mapped id. Its "Create new" button hands off to createNew.
 * createNew validates name, length and passphrase, then runs GpgCommandExecutor.createNewKey on a
 * worker thread while a modal wait dialog blocks the caller.
 */
package de.ixnelin.dc.gpg;

import de.ixnelin.dc.util.GBC;
import de.ixnelin.dc.util.GridBagLayoutWithGaps;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneLayout;

public class GpgKeyCreation {
	public static GpgKeyCreation instance = new GpgKeyCreation();

	public String selectPrivate(String proposedDefaultSelection, Map<String, String> keys) {
		String defaultSelection = null;
		for (Map.Entry<String, String> entry : keys.entrySet()) {
			// The proposal may be longer than the map's ids, hence contains. For example, the hint
			// 0011223344556677 contains 44556677. The first match wins.
			if (proposedDefaultSelection != null && proposedDefaultSelection.contains(entry.getValue())) {
				defaultSelection = entry.getKey();
				break;
			}
		}

		JList list = new JList(new Vector<String>(keys.keySet()));
		list.setSelectedValue(defaultSelection, true);

		// Make sure that not too wide
		JScrollPane scrollPane = new JScrollPane(list);
		scrollPane.setLayout(new ScrollPaneLayout() {
			@Override
			public Dimension preferredLayoutSize(Container parent) {
				Dimension size = super.preferredLayoutSize(parent);
				if (size.width > 500) {
					size.width = 500;
				}
				return size;
			}
		});

		JOptionPane pane = new JOptionPane(scrollPane, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
				new String[] { "Create new", "Ok", "Cancel" });
		JDialog dlg = pane.createDialog(null, "Choose secret key to use");
		// The same dialog is shown again after "Ok" with nothing selected, until the user makes a
		// valid choice or cancels.
		while (true) {
			dlg.setVisible(true);
			Object selection = pane.getValue();
			// Closing the window instead of pressing a button counts as Cancel.
			if (selection == null || selection == JOptionPane.UNINITIALIZED_VALUE || selection.equals("Cancel")) {
				return null;
			} else if (selection.equals("Ok")) {
				if (list.getSelectedValue() != null) {
					// This maps the shown display string back to the bare key id.
					return keys.get(list.getSelectedValue());
				}
				JOptionPane.showMessageDialog(null, "Please select the key to use");
			} else if (selection.equals("Create new")) {
				return createNew();
			}
		}
	}

	public String createNew() {
		JPanel panel = new JPanel(new GridBagLayoutWithGaps());
		panel.add(new JLabel("Key name"), GBC.std());
		final JTextField name = new JTextField(20);
		panel.add(name, GBC.eol());
		panel.add(new JLabel("Key length"), GBC.std());
		final JTextField length = new JTextField("2048", 4);
		panel.add(length, GBC.std());
		panel.add(new JLabel("bits"), GBC.eol());
		panel.add(Box.createVerticalStrut(10), GBC.eol());
		panel.add(new JLabel("<html><i>Leave the passphrase empty, if you don't want<br>"
				+ "to be bothered on every program start.</i></html>"), GBC.eol());
		panel.add(new JLabel("Passphrase"), GBC.std());
		final JPasswordField pass = new JPasswordField(20);
		panel.add(pass, GBC.eol());
		panel.add(new JLabel("Verify Passphrase"), GBC.std());
		final JPasswordField pass2 = new JPasswordField(20);
		panel.add(pass2, GBC.eol());
		while (true) {
			int answer = JOptionPane.showConfirmDialog(null, panel, "Select parameter for new key", JOptionPane.OK_CANCEL_OPTION);
			// Any answer other than OK, including closing the dialog, aborts with null.
			if (answer != JOptionPane.OK_OPTION)
				return null;
			if (name.getText().equals("")) {
				JOptionPane.showMessageDialog(null, "Please enter a name");
			} else if (getLengthAsInt(length) <= 0) {
				JOptionPane.showMessageDialog(null, "Please enter a valid key length");
			} else if (!Arrays.equals(pass.getPassword(), pass2.getPassword())) {
				JOptionPane.showMessageDialog(null, "The passphrases mismatch. Enter the same passphrase.");
			} else {
				break;
			}
		}
		// The worker thread needs a final holder to pass its result back to this method.
		class NewId {
			String id;
		}

		final NewId id = new NewId();

		// create dialog
		final JDialog pleaseWait = new JDialog((JFrame) null, true);
		pleaseWait.setUndecorated(true);
		JLabel label = new JLabel("Do something different. Key generation in progress.");
		label.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
				BorderFactory.createEmptyBorder(20, 20, 20, 20)));
		pleaseWait.getContentPane().add(label);
		pleaseWait.pack();
		pleaseWait.setLocationRelativeTo(null);
		// Key generation runs on its own thread. The modal setVisible(true) below blocks until the
		// worker hides the dialog; the worker starts once the dialog shows, so it cannot hide it first.
		final Thread worker = new Thread() {
			@Override
			public void run() {
				try {
					id.id = GpgCommandExecutor.createNewKey(name.getText(), getLengthAsInt(length), new String(pass.getPassword()));
				} finally {
					// Hiding the dialog in finally unblocks the waiting caller even if key
					// generation throws. In that case id.id stays null.
					pleaseWait.setVisible(false);
				}
			}
		};
		pleaseWait.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				worker.start();
			}
		});
		pleaseWait.setVisible(true);
		// A null id means gpg failed or reported no KEY_CREATED line.
		if (id.id == null) {
			JOptionPane
					.showMessageDialog(null,
							"Could not create key. Please try manually using your favourite key generation tool.");
		}
		return id.id;
	}

	private int getLengthAsInt(final JTextField length) {
		try {
			return Integer.parseInt(length.getText());
		} catch (NumberFormatException e) {
			// Text that is not an integer, or is out of int range such as "99999999999", becomes
			// 0, which createNew rejects.
			return 0;
		}
	}
}
