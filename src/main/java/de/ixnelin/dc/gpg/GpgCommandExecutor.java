package de.ixnelin.dc.gpg;

import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.StreamUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs the gpg binary named by the "gpg.command" config entry.
 */
public class GpgCommandExecutor {
	static class Result {
		final byte[] stdin;
		final byte[] stdout;
		final int exitValue;
		final String cmdLine;

		public Result(byte[] stdin, byte[] stdout, int exitValue, String cmdLine) {
			this.stdin = stdin;
			this.stdout = stdout;
			this.exitValue = exitValue;
			this.cmdLine = cmdLine;
		}
	}

	/**
	 * Executes GPG with the given parameters and the given stdin. The value
	 * following "--passphrase" is masked in the recorded command line.
	 * 
	 * @param input
	 *            the stdin of the gpg process.
	 * @param args
	 *            the arguments for GPG.
	 * @return the result of the command
	 */
	static Result execute(byte[] input, String... args) {
		try {
			ArrayList<String> cmdArgs = new ArrayList<String>();
			cmdArgs.add(Config.get("gpg.command"));
			// --batch stops gpg from prompting, so every answer must arrive on stdin or as an
			// argument.
			cmdArgs.add("--batch");
			cmdArgs.addAll(Arrays.asList(args));

			Process process = Runtime.getRuntime().exec(cmdArgs.toArray(new String[cmdArgs.size()]));
			// stderr is drained (and dropped) alongside stdout, so a full stderr pipe cannot block gpg.
			final InputStream procErr = process.getErrorStream();
			new Thread() {
				@Override
				public void run() {
					try {
						StreamUtils.stream2abyte(procErr);
					} catch (IOException e) {
					}
				}
			}.start();
			OutputStream out = process.getOutputStream();
			// gpg always receives at least one newline. Closing the stream signals end of input.
			// A gpg that reads no input may have exited already; its output and exit code still count.
			try {
				out.write(input == null ? "\n".getBytes() : input);
				out.close();
			} catch (IOException e) {
			}
			InputStream procOut = process.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			// stdout is drained before waitFor() so gpg cannot block on a full pipe. The loop ends
			// when read returns -1.
			for (int count = procOut.read(chunk); count > 0; count = procOut.read(chunk)) {
				buffer.write(chunk, 0, count);
			}
			process.waitFor();

			StringBuilder cmdLine = new StringBuilder();
			boolean passphrase = false;
			for (String arg : cmdArgs) {
				cmdLine.append(passphrase ? "********" : arg);
				cmdLine.append(" ");
				passphrase = "--passphrase".equals(arg);
			}

			return new Result(input, buffer.toByteArray(), process.exitValue(), cmdLine.toString());
		} catch (Exception e) {
			// Runtime exceptions pass through unchanged. Checked ones, such as IOException and
			// InterruptedException, are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			throw new RuntimeException(e);
		}
	}

	public static String createNewKey(String name, int len, String pwd) {
		// Unattended key generation parameters. Both the primary key and the subkey use len (gpg
		// keeps a DSA key within the lengths it supports). An empty pwd omits the Passphrase line,
		// which leaves the key unprotected.
		String input = "Key-Type: DSA\nKey-Length: " + len + "\nSubkey-Type: ELG-E\nSubkey-Length: " + len + "\n" + "Name-Real: "
				+ name + "\n" + "Expire-Date: 0\n" + (pwd.equals("") ? "" : "Passphrase: " + pwd + "\n") + "%commit";
		Result result = execute(input.getBytes(), "--gen-key", "--status-fd", "1");
		if (result.exitValue != 0)
			return null;
		for (String line : new String(result.stdout).split("\n"))
			if (line.startsWith("[GNUPG:] KEY_CREATED"))
				return line.substring(line.length() - 8);
		return null;
	}

	public static String getGpgVersion() {
		try {
			String[] command = { Config.get("gpg.command"), "--version" };
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String versionStr = reader.readLine();
			reader.close();
			process.waitFor();
			// Any other first line yields null. So does no output at all, because the resulting
			// exception is caught.
			if (!versionStr.startsWith("gpg (GnuPG) "))
				return null;
			return versionStr.substring("gpg (GnuPG) ".length());
		} catch (Exception e) {
			return null;
		}
	}

	public String fetchKey(String id) {
		String keyserver = Config.get("gpg.keyserver", "hkp://subkeys.pgp.net");
		// The participant id is the key id with a random suffix (see Gpg.id()).
		if (id.matches(".*-[0-9a-z]+$"))
			id = id.substring(0, id.lastIndexOf('-'));
		Result result = execute(null, "--status-fd", "1", "--keyserver", keyserver, "--recv-keys", id);
		// Exit code 2 is reported as a missing key. The method returns null on success and a
		// message otherwise.
		if (result.exitValue == 2)
			return "Key not found on server " + keyserver;
		if (result.exitValue != 0)
			return "Error executing " + Config.get("gpg.command");
		return null;
	}
}
