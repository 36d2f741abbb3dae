/*
 * Handles uncaught exceptions from any thread it is installed on by printing the stack trace and
 * telling the user. An OutOfMemoryError only gets a short notice. Any other throwable gets a
 * dialog offering to continue or to see the full trace, with the program revision, in a scrollable
 * text area.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.util.GBC;

import java.awt.GridBagLayout;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
  
  public void uncaughtException(Thread t, Throwable e) {
    e.printStackTrace();
    if (e instanceof OutOfMemoryError) {
      JOptionPane.showMessageDialog(null, "You are out of memory. Strange things may happen.");
      return;
    }
    Object[] options = new String[] {
      "Continue",
      "More Info"
    };
    int answer = JOptionPane.showOptionDialog(
        null,
        "An unexpected exception occurred.\n\nThis is always a coding error. I'll try to continue now.\nIf this happens repeadetly, contact Dana.",
        "Unexpected Exception",
        JOptionPane.YES_NO_OPTION,
        JOptionPane.ERROR_MESSAGE,
        null,
        options, options[0]);
    // showOptionDialog returns the index of the chosen option, so 1 means 'More Info'; 'Continue'
    // (0) and closing the dialog (-1) both end here.
    if (answer != 1) return;
    // Building the info dialog may fail too; an Exception there is only printed and is not thrown
    // out of the handler.
    try {
      StringWriter stack = new StringWriter();
      stack.append("Version: " + Version.REVISION + "\n\n");
      e.printStackTrace(new PrintWriter(stack));
      JPanel p = new JPanel(new GridBagLayout());
      JTextArea info = new JTextArea(stack.getBuffer().toString(), 20, 60);
      info.setCaretPosition(0);
      info.setEditable(false);
      p.add(new JScrollPane(info), GBC.eol());
      JOptionPane.showMessageDialog(null, p);
    }
    catch (Exception e1) {
      e1.printStackTrace();
    }
  }

}
