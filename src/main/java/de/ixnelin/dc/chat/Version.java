/*
 * Reads the build's revision number from a classpath resource once, when the class loads. It can
 * then compare that number with a remotely published revision and show a dialog when the two
 * differ.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.util.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class Version {
    /** Revision extracted from the "/revision.html" file
     */
    public static String REVISION;

    static {
        // Without the resource, REVISION stays null and checkForUpdates returns at once.
        URL revision = Config.class.getResource("/revision.html");
        if (revision != null) {
            // If the resource exists but does not match, getVersion throws here and loading the
            // Version class fails.
            REVISION = getVersion(revision);
        } else {
            REVISION = null;
        }
    }

    public static String getVersion(URL version) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(version
                .openStream()))) {
            String rev = reader.readLine();
            // Only the first line is examined; for a line like "x Revision 42: /trunk" the group
            // gives "42". A null line or a failed match throws inside the try and is rethrown as a
            // RuntimeException.
            Matcher m = Pattern.compile(".*Revision ([0-9]+): /.*").matcher(rev);
            m.matches();
            return m.group(1);
        } catch (Exception e) {
            throw new RuntimeException("Illegal revision file", e);
        }
    }

    public static void checkForUpdates() {
        if (REVISION == null)
            return;
        // The check also needs the checkforupdates setting to be true.
        if (!Config.is("checkforupdates"))
            return;

        try {
            URL url = new URL(
                    "http://updates.example/dc-revision.html");
            String newVersion = getVersion(url);

            // The strings are compared for equality, so any difference triggers the dialog, not
            // only a higher number.
            if (!REVISION.equals(newVersion)) {
                JOptionPane.showMessageDialog(null, "Version " + newVersion
                        + " is available, while you are running "
                        + REVISION);
            }
        } catch (Exception e) {
            // Network errors and malformed remote files both end here, so the update check never
            // propagates an exception to its caller.
            System.err
                    .println("Could not check for new version. Skip update checker");
            e.printStackTrace();
        }
    }

}
