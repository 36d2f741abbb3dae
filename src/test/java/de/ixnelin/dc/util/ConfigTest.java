/*
 * Tests the Config file .dc in the user's home directory, deleting and overwriting the real file.
 * firstStart removes it so that the first read writes the defaults; readBack writes a file by hand
 * to check parsing, precedence of system properties and how put cleans values. The second run
 * reads the file the test writes just before it.
 */
package de.ixnelin.dc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixnelin.dc.Dc;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest {

	private static File file() {
		return new File(System.getProperty("user.home"), ".dc");
	}

	/** Job 21: defaults on the first start; lines read back, bad ones skipped; system properties win. */
	@Test
	public void configFile() throws Exception {
		Dc.run(ConfigTest.class, "firstStart", "java.awt.headless=true");
		Dc.run(ConfigTest.class, "readBack");
	}

	public static void firstStart() throws Exception {
		file().delete();
		// The first get is expected to create the file, which is read right after.
		assertNull(Config.get("gpg.defaultkey"));
		String saved = new String(Files.readAllBytes(file().toPath()));
		assertTrue(saved, saved.contains("user.timezone=Europe/Berlin\n"));
		assertTrue(saved, saved.contains("gpg.defaultkey=\n"));
	}

	public static void readBack() throws Exception {
		// Quotes and spaces around a value go, a line without = is dropped, only the first =
		// splits, and a lone quote gives no value; server.url from the file should lose to the
		// system property yet stay in the file.
		Files.write(file().toPath(), "a = \"quoted\"\nno equals sign\nb=x=y\nserver.url=http://file\nq=\"\n".getBytes());
		assertEquals("quoted", Config.get("a"));
		assertEquals("x=y", Config.get("b"));
		assertNull(Config.get("q"));
		assertEquals("http://localhost:3000", Config.get("server.url"));
		// put replaces = and line breaks with _, so a value cannot break the one-line key=value
		// format.
		Config.put("c", "1=2\n3");
		assertEquals("1_2_3", Config.get("c"));
		String saved = new String(Files.readAllBytes(file().toPath()));
		assertTrue(saved, saved.contains("c=1_2_3\n"));
		assertTrue(saved, saved.contains("server.url=http://file\n"));
		assertFalse(saved, saved.contains("no equals sign"));
	}
}
