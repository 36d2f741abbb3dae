/*
 * Picks the user's GnuPG secret key and passphrase mode, then signs and verifies messages by
 * running gpg through GpgCommandExecutor. The constructor must finish first: it fixes defaultKey
 * (from Config, or by asking gpg for a hint and letting the user choose), then loops until a test
 * encrypt-and-sign succeeds. After that, the password field decides for every private execute call
 * whether gpg uses its agent or reads the passphrase from stdin. verify bypasses that path, and
 * id() and getNick use matching "key-suffix" formats.
 */
package de.ixnelin.dc.gpg;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.NoGpg;
import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.GBC;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class Gpg implements Crypto {
	private final String defaultKey;
	private final String randomSuffix;
	/**
	 * Null means gpg's agent supplies the passphrase. Otherwise execute prepends this text to the
	 * stdin of each private gpg call.
	 */
	private transient String password;
	public Gpg() {
		String defaultKey = null;
		// With null input the executor feeds gpg a single newline, so the passphrase read from fd
		// 0 is empty. Only the status output is scanned, whatever the exit code.
		if (Config.get("gpg.defaultkey") == null) {
			// Let gpg report the key it would use for signing by default
			String output = new String(GpgCommandExecutor.execute(null, "--passphrase-fd", "0", "-s", "--status-fd",
					"1").stdout);
			for (String line : output.split("\n")) {
				if (line.contains("USERID_HINT")) {
					// A gpg status line reads "[GNUPG:] USERID_HINT <keyid> <userid>", so token 2
					// is the key id. It is only a proposal that preselects an entry in the
					// chooser.
					defaultKey = line.split(" ")[2];
					break;
				}
			}
			defaultKey = GpgKeyCreation.instance.selectPrivate(defaultKey, listSecretKeys());
			// A null result means the user cancelled the chooser or key creation failed, so the
			// program exits instead of running without a key.
			if (defaultKey == null) {
				System.exit(1);
			}
			Config.put("gpg.defaultkey", defaultKey);
		} else {
			defaultKey = Config.get("gpg.defaultkey");
		}
		this.defaultKey = defaultKey;

		// Random suffix appended to the key id in id().
		this.randomSuffix = NoGpg.generateRandomString(16);
		// askForPassword exits the process on cancel, so this loop ends only once a test call
		// succeeds. An empty entry switches back to agent mode.
		while (!testPassword())
			askForPassword();
	}

	public SortedMap<String, String> listSecretKeys() {
		// Extracts key id, creation date and user id from the colon listing.
		Pattern pattern = Pattern.compile("^sec::[0-9]+:[0-9]+:........([0-9A-F]*):(....-..-..):[^:]*" + ":::([^:]*):::.*$");
		SortedMap<String, String> keys = new TreeMap<String, String>();
		String output = new String(throwOnError(GpgCommandExecutor.execute(null, "--list-secret-keys", "--with-colons")).stdout);
		for (String line : output.split("\n")) {
			Matcher matcher = pattern.matcher(line);
			if (!matcher.matches()) {
				continue;
			}
			String keyId = matcher.group(1);
			String displayStr = keyId + " - " + matcher.group(3) + " (created at: " + matcher.group(2) + ")";
			// Keying by the display string sorts the chooser list by key id. The value is the bare
			// id the caller needs.
			keys.put(displayStr, keyId);
		}
		return keys;
	}

	private boolean testPassword() {
		// Encrypting and signing throwaway text to the user's own key needs the secret key
		// unlocked. Exit code 0 therefore proves the current passphrase mode works.
		return execute("foobar".getBytes(), "--armor", "--encrypt", "--sign", "-u", defaultKey, "-r", defaultKey).exitValue == 0;
	}

	private void askForPassword() {
		JPanel panel = new JPanel(new GridBagLayout());
		String text = "<html>" + "Your GnuPG-key is protected by a passphrase and no password<br>"
				+ "agent is running. Please enter the GPG passphrase.<br>"
				+ "The passphrase which will be stored in memory as long as the client runs<br>"
				+ "and will be passed on every GPG execution via standard input.";
		if (Config.is("log"))
			text += "<br><br><b>WARNING: Logging enabled. The passphrase will be logged in cleartext.</b>";
		panel.add(new JLabel(text), GBC.eol());
		panel.add(Box.createVerticalStrut(10), GBC.eol());
		panel.add(new JLabel("Password "), GBC.std());
		final JPasswordField pwd = new JPasswordField();
		panel.add(pwd, GBC.eol().fill(GridBagConstraints.HORIZONTAL));

		JOptionPane optionPane = new JOptionPane(panel, JOptionPane.INFORMATION_MESSAGE, JOptionPane.OK_CANCEL_OPTION) {
			@Override
			public void selectInitialValue() {
				pwd.requestFocusInWindow();
			}
		};
		optionPane.createDialog(null, "Problem with GPG").setVisible(true);
		Object answer = optionPane.getValue();
		if (answer == null || !(answer instanceof Integer) || ((Integer) answer).intValue() != JOptionPane.OK_OPTION)
			System.exit(1);

		// An empty entry leaves password null, so later calls fall back to the agent.
		if (pwd.getPassword() == null || pwd.getPassword().length <= 0)
			password = null;
		else
			password = new String(pwd.getPassword());
	}

	public String getNick(String id) {
		// This removes the random suffix added by id(). For example, "44556677-ab12cd" becomes
		// "44556677".
		if (id.matches(".*-[0-9a-z]+$"))
			id = id.substring(0, id.lastIndexOf('-'));
		String output = new String(GpgCommandExecutor.execute(null, "--list-key", id).stdout);
		for (String line : output.split("\n")) {
			if (line.startsWith("uid"))
				return line.substring(3).trim();
		}
		return id;
	}

	private GpgCommandExecutor.Result execute(byte[] input, String... args) {
		ArrayList<String> cmdArgs = new ArrayList<String>(Arrays.asList(args));
		byte[] stdin = input;
		if (password == null) {
			cmdArgs.add("--use-agent");
		} else {
			cmdArgs.add("--no-use-agent");
			cmdArgs.add("--passphrase-fd");
			cmdArgs.add("0");
			byte[] pass = (password + "\n").getBytes();
			// Without caller input, a newline still follows the passphrase line.
			byte[] data = input == null ? "\n".getBytes() : input;
			stdin = new byte[pass.length + data.length];
			System.arraycopy(pass, 0, stdin, 0, pass.length);
			System.arraycopy(data, 0, stdin, pass.length, data.length);
		}

		GpgCommandExecutor.Result result = GpgCommandExecutor.execute(stdin,
				cmdArgs.toArray(new String[cmdArgs.size()]));
		// The result carries the caller's input, not the passphrase-prefixed stdin, so
		// throwOnError never prints the passphrase.
		return new GpgCommandExecutor.Result(input, result.stdout, result.exitValue, result.cmdLine);
	}

	private GpgCommandExecutor.Result throwOnError(GpgCommandExecutor.Result result) {
		if (result.exitValue != 0) {
			System.err.println("CmdLine: " + result.cmdLine);
			System.err.println("Input:\n" + (result.stdin == null ? "" : new String(result.stdin)));
			System.err.println("Output:\n" + new String(result.stdout));
			throw new RuntimeException("GPG Exit Code: " + result.exitValue);
		}
		return result;
	}

	public boolean verify(byte[] message, byte[] signature) {
		if (signature == null)
			return false;
		File temp = null;
		OutputStream out = null;
		boolean outClosed = false;
		try {
			temp = File.createTempFile("dcsig", null);
			out = new FileOutputStream(temp);
			out.write(signature);
			out.close();
			outClosed = true;
			// The detached signature has to come from a file. The signed data arrives on stdin via
			// "-". The agent and passphrase arguments are not needed here.
			GpgCommandExecutor.Result result = GpgCommandExecutor.execute(message, "--verify", temp.getAbsolutePath(), "-");
			return result.exitValue == 0;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				// outClosed stops a second close when writing succeeded. The temp file is deleted
				// on every path.
				if (out != null && !outClosed) {
					out.close();
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			if (temp != null) {
				temp.delete();
			}
		}
	}

	public byte[] sign(byte[] message) {
		// No --armor is given, so stdout holds the binary detached signature.
		return throwOnError(execute(message, "--detach-sign", "-u", defaultKey)).stdout;
	}

	public String id() {
		// The suffix is fixed per instance, so two clients using the same key still get distinct
		// ids.
		return defaultKey + "-" + randomSuffix;
	}
}
