/*
 * Tests key setup, signing and verification, keyserver fetching and the hints for an unusable
 * GnuPG, each by handing a static scenario method and name=value settings to Dc.run. Keyrings are
 * new temporary directories filled by calling the gpg1 binary directly through gpg and newKey,
 * without the code under test. Calls that open modal dialogs are started on their own threads by
 * later. The scenario thread can then fill and answer the dialogs by title and read each result
 * with FutureTask.get, which also rethrows any failure of the task.
 */
package de.ixnelin.dc.gpg;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.ixnelin.dc.Dc;
import de.ixnelin.dc.Dc.Child;
import de.ixnelin.dc.chat.ChatTest;
import de.ixnelin.dc.chat.MainFrame;
import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.NoGpg;
import de.ixnelin.dc.network.NetworkFactory;
import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.StreamUtils;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class GpgTest {

	/** Runs gpg1 on the keyring in home. */
	static String gpg(File home, String input, String... args) throws Exception {
		// --batch stops gpg1 from prompting on a terminal, so every answer must come from stdin or
		// the arguments.
		List<String> cmd = new ArrayList<String>(asList("gpg1", "--batch"));
		cmd.addAll(asList(args));
		// Standard error goes straight to the test's own stderr, so only stdout has to be read and
		// gpg cannot stall on a full, unread error pipe.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT);
		pb.environment().put("GNUPGHOME", home.getPath());
		Process p = pb.start();
		// The input is written in the platform charset and stdin is then closed so gpg sees end of
		// input; an empty input just closes it.
		p.getOutputStream().write(input.getBytes());
		p.getOutputStream().close();
		// Callers compare the start and end of this output, so it is trimmed of the trailing
		// newline.
		return new String(StreamUtils.stream2abyte(p.getInputStream())).trim();
	}

	/** Makes an unprotected key in the keyring in home and returns its key id. */
	static String newKey(File home, String name) throws Exception {
		// The unattended parameters have no Passphrase line, so the key is unprotected;
		// --status-fd 1 sends status lines to stdout, and the last of them is KEY_CREATED with the
		// new fingerprint.
		String out = gpg(home, "Key-Type: DSA\nKey-Length: 1024\nSubkey-Type: ELG-E\nSubkey-Length: 1024\nName-Real: "
				+ name + "\nExpire-Date: 0\n%commit\n", "--status-fd", "1", "--gen-key");
		// The last 8 characters of that final status line are the end of the fingerprint, which is
		// the short key id.
		return out.substring(out.length() - 8);
	}

	static File keyring() throws Exception {
		// Each call gives a new empty directory, so no two tests share keys.
		return Files.createTempDirectory("gnupg").toFile();
	}

	/**
	 * Starts the task on a plain new thread and returns it, so the caller can work the dialogs the
	 * task opens and block on get afterwards.
	 */
	static <T> FutureTask<T> later(FutureTask<T> task) {
		new Thread(task).start();
		return task;
	}

	/** Job 15: on the first start a key is created (with the dialog's checks), unlocked and saved. */
	@Test
	public void keySetup() throws Exception {
		// No gpg.defaultkey is given, so the scenario begins at the key choice dialog.
		Dc.run(GpgTest.class, "createAndChoose", "GNUPGHOME=" + keyring(), "gpg.command=gpg1");
	}

	public static void createAndChoose() throws Exception {
		// Constructing Gpg waits on modal dialogs, so it must not run on the thread that answers
		// them.
		FutureTask<Gpg> gpg = later(new FutureTask<Gpg>(Gpg::new));
		Dc.answer("Choose secret key to use", "Create new");
		// The fields are taken once and reused on every retry, so the dialog must reopen with the
		// same components; 0 to 3 are name, key length, passphrase and its repeat.
		List<JTextField> fields = Dc.all(Dc.window("Select parameter for new key"), JTextField.class);
		// Each OK with bad input should bring an error message and then the same dialog again:
		// first an empty name, then a non-numeric length, then passphrases that differ.
		Dc.answer("Select parameter for new key", "OK");
		Dc.answer("Please enter a name", "OK");
		fields.get(0).setText("Carol Tester");
		fields.get(1).setText("many");
		Dc.answer("Select parameter for new key", "OK");
		Dc.answer("Please enter a valid key length", "OK");
		fields.get(1).setText("2048");
		fields.get(2).setText("pw");
		fields.get(3).setText("px");
		Dc.answer("Select parameter for new key", "OK");
		Dc.answer("The passphrases mismatch", "OK");
		fields.get(3).setText("pw");
		Dc.answer("Select parameter for new key", "OK");
		// The new key is protected by pw, so it has to be unlocked before the Gpg task can finish.
		Dc.all(Dc.window("Please enter the GPG passphrase"), JTextField.class).get(0).setText("pw");
		Dc.answer("Please enter the GPG passphrase", "OK");
		// Creation is expected to have saved the new key id under gpg.defaultkey, and Gpg's id to
		// start with that id and a dash.
		String key = Config.get("gpg.defaultkey");
		assertTrue(gpg.get().id().startsWith(key + "-"));
		// In colon format the sec record's third field is the key length, so this checks that the
		// 2048 entered was used.
		assertTrue(gpg(new File(System.getenv("GNUPGHOME")), "", "--list-secret-keys", "--with-colons").startsWith("sec::2048:"));

		// selectPrivate blocks on its dialog, so it runs on another thread and is given the keys
		// listed by the finished Gpg.
		FutureTask<String> chosen = later(new FutureTask<String>(
				() -> GpgKeyCreation.instance.selectPrivate(null, gpg.get().listSecretKeys())));
		JList list = Dc.all(Dc.window("Choose secret key to use"), JList.class).get(0);
		assertTrue(list.getModel().getElementAt(0).toString().startsWith(key + " - Carol Tester (created at: 20"));
		list.setSelectedIndex(0);
		Dc.answer("Choose secret key to use", "Ok");
		assertEquals(key, chosen.get());

		// A command path that does not exist makes creation fail; createNew should then show an
		// error and return null.
		System.setProperty("gpg.command", "/nonexistent/gpg");
		FutureTask<String> failed = later(new FutureTask<String>(GpgKeyCreation.instance::createNew));
		Dc.all(Dc.window("Select parameter for new key"), JTextField.class).get(0).setText("Dave");
		Dc.answer("Select parameter for new key", "OK");
		Dc.answer("Could not create key", "OK");
		assertNull(failed.get());
	}

	/** Jobs 16 and 6: the public keys are signed and verified; a verified key shows the key icon. */
	@Test
	public void signAndVerify() throws Exception {
		File home = keyring();
		String alice = newKey(home, "Alice Tester"), bob = newKey(home, "Bob Tester");
		// Both keys are in one keyring, so each side already holds the other's public key; the
		// second key id is passed on as the setting bob.
		Dc.run(GpgTest.class, "verified", "GNUPGHOME=" + home, "gpg.command=gpg1", "gpg.defaultkey=" + alice, "bob=" + bob);
	}

	public static void verified() throws Exception {
		MainFrame f = Dc.chat();
		assertTrue(f.getTitle(), f.getTitle().endsWith(" - Alice Tester"));
		// The peer uses the same keyring but the second key as its own.
		Child peer = Dc.peer("GNUPGHOME=" + System.getenv("GNUPGHOME"), "gpg.command=gpg1",
				"gpg.defaultkey=" + System.getProperty("bob"));
		// substring(4) drops the four-character prefix "id: " from the line the peer prints.
		String bob = peer.await("id: ").substring(4);
		Dc.until(() -> f.panel.network.getKeyManager().hasKeyVerified(bob));
		assertEquals("Bob Tester", ChatTest.render(f, bob).getText());
		assertSame(ChatTest.icon("KEY_ICON"), ChatTest.render(f, bob).getIcon());
		assertEquals(0, peer.exit());
		f.panel.network.close();
	}

	/** Job 8: a participant's key is fetched from the keyserver; one it lacks is reported. */
	@Test
	public void fetchKey() throws Exception {
		File home = keyring(), bobHome = keyring();
		// Here the keyrings are separate, so the local keyring lacks the peer's key until it is
		// fetched.
		String alice = newKey(home, "Alice Tester"), bob = newKey(bobHome, "Bob Tester");
		File bobKey = File.createTempFile("bob", ".asc");
		// The peer's public key is exported in ASCII armor to a temporary file, which the local
		// HTTP server hands out.
		Files.write(bobKey.toPath(), gpg(bobHome, "", "--armor", "--export", bob).getBytes());
		Dc.run(GpgTest.class, "fetch", "GNUPGHOME=" + home, "gpg.command=gpg1", "gpg.defaultkey=" + alice,
				"bob=" + bob, "bobhome=" + bobHome, "bobkey=" + bobKey);
	}

	public static void fetch() throws Exception {
		String bobKey = System.getProperty("bob");
		byte[] key = Files.readAllBytes(Paths.get(System.getProperty("bobkey")));
		// Port 0 lets the system choose a free port; HKP lookups are requested under /pks/lookup.
		HttpServer hkp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hkp.createContext("/pks/lookup", x -> {
			// A lookup succeeds only if its query contains the peer's key id; any other search
			// gets 404, and length -1 means no body.
			boolean found = x.getRequestURI().getQuery().contains(bobKey);
			x.sendResponseHeaders(found ? 200 : 404, found ? key.length : -1);
			if (found)
				x.getResponseBody().write(key);
			x.close();
		});
		hkp.start();
		// gpg.keyserver is pointed at the port actually bound.
		System.setProperty("gpg.keyserver", "hkp://127.0.0.1:" + hkp.getAddress().getPort());
		MainFrame f = Dc.chat();
		Child peer = Dc.peer("GNUPGHOME=" + System.getProperty("bobhome"), "gpg.command=gpg1", "gpg.defaultkey=" + bobKey);
		String bob = peer.await("id: ").substring(4);
		// Two entries mean the peer has joined beside the local participant.
		Dc.until(() -> f.panel.participants.getModel().getSize() == 2);
		Dc.choose(f.panel.participants, bob, "Fetch key from keyserver");
		Dc.answer("Key fetched.", "OK");
		assertTrue(gpg(new File(System.getenv("GNUPGHOME")), "", "--list-keys").contains("Bob Tester"));
		ListModel entries = f.panel.participants.getModel();
		// The list order is not fixed, so the own entry is whichever of the first two is not the
		// peer; the server has nothing for it.
		Object own = entries.getElementAt(entries.getElementAt(0).equals(bob) ? 1 : 0);
		Dc.choose(f.panel.participants, own, "Fetch key from keyserver");
		// The port is left out of the expected text, because it changes from run to run.
		Dc.answer("Key not found on server hkp://127.0.0.1:", "OK");
		assertEquals(0, peer.exit());
		f.panel.network.close();
	}

	/** Job 17: without GnuPG, or with one older than 1.4.6, a hint; "Don't show again" keeps it hidden. */
	@Test
	public void noUsableGpg() throws Exception {
		Dc.run(GpgTest.class, "hints", "gpg.command=/nonexistent/gpg", "hint.gpgnoexec=");
	}

	public static void hints() throws Exception {
		// getCrypto opens the hint dialog, so it runs on its own thread.
		FutureTask<Crypto> crypto = later(new FutureTask<Crypto>(NetworkFactory::getCrypto));
		Dc.click(Dc.window("GnuPG not found"), "Don't show again");
		Dc.answer("GnuPG not found", "OK");
		assertTrue(crypto.get() instanceof NoGpg);
		// This call is made on the test thread, so it would block if the hint came back after
		// Don't show again.
		assertTrue(NetworkFactory.getCrypto() instanceof NoGpg);

		File old = File.createTempFile("gpg", ".sh");
		// A shell script that prints only a version line below 1.4.6 is used as the gpg command,
		// so the version check fails without running GnuPG; it needs a Unix shell.
		Files.write(old.toPath(), "#!/bin/sh\necho 'gpg (GnuPG) 1.4.5'\n".getBytes());
		old.setExecutable(true);
		System.setProperty("gpg.command", old.getPath());
		// Don't show again set hint.gpgnoexec; it is cleared so that the next getCrypto shows a
		// hint again.
		Config.put("hint.gpgnoexec", false);
		crypto = later(new FutureTask<Crypto>(NetworkFactory::getCrypto));
		Dc.answer("GnuPG at least version 1.4.6 is required", "OK");
		assertTrue(crypto.get() instanceof NoGpg);
	}
}
