/*
 * Opens a modal OK/Cancel dialog that shows the chat settings read from Config, and writes them
 * back only when the user confirms. Each call to actionPerformed builds a fresh Panel whose fields
 * are filled from Config while the panel is constructed, so the dialog starts from the values
 * stored at that moment. The inner Panel uses the enclosing crypto to offer the installed secret
 * keys for the GnuPG key field. A listener ties the message-location row to the message checkbox.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.gpg.GpgKeyCreation;
import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.GBC;
import de.ixnelin.dc.util.GridBagLayoutWithGaps;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Show a dialog to change the preferences.
 */
public class Preferences extends AbstractAction {
    /**
     * Used only by the Choose button, to list the secret keys installed on this machine.
     */
    private final Crypto crypto;

    /**
     * Non-static inner class, so its button action can reach the enclosing crypto; actionPerformed
     * reads its private fields directly after the dialog closes.
     */
    private class Panel extends JPanel {
        private JTextField serverUrl = new JTextField(Config.get("server.url"),
                30);

        private JTextField gpgCommand = new JTextField(Config
                .get("gpg.command"), 20);

        private JTextField gpgDefaultkey = new JTextField(Config
                .get("gpg.defaultkey"), 20);

        /**
         * The two-argument Config.get supplies the value shown when the key is unset; the message
         * location below gets its fallback the same way.
         */
        private JTextField gpgKeyserver = new JTextField(Config.get(
                "gpg.keyserver", "hkp://subkeys.pgp.net"), 20);

        private JCheckBox notifyBeep = new JCheckBox("Beep on new messages",
                Config.is("notify.beep"));

        private JCheckBox notifyMessage = new JCheckBox(
                "Show message on new messages", Config
                        .is("notify.message"));

        private JTextField notifyMessageLocation = new JTextField(Config.get(
                "notify.message.location", "-0-24"), 10);

        private JCheckBox behaviourMinimizeonclose = new JCheckBox(
                "Minimize window instead of closing", Config
                        .is("behaviour.minimizeonclose"));

        public Panel() {
            super(new GridBagLayoutWithGaps());
            add(new JLabel("Server URL"), GBC.std());
            add(serverUrl, GBC.eol());

            add(new JLabel("GnuPG executable"), GBC.std());
            add(gpgCommand, GBC.eol());

            add(new JLabel("GnuPG key"), GBC.std());
            // the gpgkey text field is followed by a button to choose a key
            add(gpgDefaultkey, GBC.std());

            add(new JButton(new AbstractAction("Choose") {
                public void actionPerformed(ActionEvent e) {
                    // The current field text is passed along with the key list, and the user's
                    // choice comes back as a key id.
                    String newId = GpgKeyCreation.instance.selectPrivate(
                            gpgDefaultkey.getText(),
                            crypto.listSecretKeys());
                    // A null result leaves the typed key as it was; any other result replaces it.
                    if (newId != null) {
                        gpgDefaultkey.setText(newId);
                    }
                }
            }), GBC.eol());

            add(new JLabel("GnuPG keyserver"), GBC.std());
            add(gpgKeyserver, GBC.eol());

            add(notifyBeep, GBC.eol());

            add(notifyMessage, GBC.eol());
            final JLabel notifyMessageLabel = new JLabel(
                    "Location of the message window");
            add(notifyMessageLabel, GBC.std().insets(20, 0, 0, 0));
            add(notifyMessageLocation, GBC.eol());
            // After each toggle, the label and the location field are enabled exactly when the
            // checkbox is selected.
            notifyMessage.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    notifyMessageLabel.setEnabled(notifyMessage
                            .isSelected());
                    notifyMessageLocation.setEnabled(notifyMessage
                            .isSelected());
                }
            });

            add(behaviourMinimizeonclose, GBC.eol());
        }
    }

    public Preferences(Crypto crypto) {
        super("Edit Preferences");
        this.crypto = crypto;
    }

    public void actionPerformed(ActionEvent e) {
        Panel p = new Panel();
        int answer = JOptionPane.showConfirmDialog(null, p, "Preferences",
                JOptionPane.OK_CANCEL_OPTION);
        // Cancel and closing the window (CLOSED_OPTION) both differ from OK_OPTION, so in those
        // cases nothing is stored.
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }

        // On OK all eight keys are written, including unchanged ones: the checkboxes as booleans
        // and the text fields as their raw text.
        Config.put("server.url", p.serverUrl.getText());
        Config.put("gpg.command", p.gpgCommand.getText());
        Config.put("gpg.defaultkey", p.gpgDefaultkey.getText());
        Config.put("gpg.keyserver", p.gpgKeyserver.getText());
        Config.put("notify.beep", p.notifyBeep.isSelected());
        Config.put("notify.message", p.notifyMessage.isSelected());
        Config.put("notify.message.location", p.notifyMessageLocation
                .getText());
        Config.put("behaviour.minimizeonclose",
                p.behaviourMinimizeonclose.isSelected());

        // This method only stores the settings and applies none of them to the running program,
        // which is why the notice asks for a restart.
        JOptionPane
                .showMessageDialog(null,
                        "Most settings require the application to restart. You should do it.");
    }
}
