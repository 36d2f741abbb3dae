package de.ixnelin.dc.common;

import de.ixnelin.dc.util.Config;
import de.ixnelin.dc.util.StreamUtils;

import java.math.BigInteger;
import java.net.URL;
import java.util.Random;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Disable crypto functionality. We do not verify signatures here. And we also
 * do not sign messages (see sign()). However, we do generate a unique id here.
 */
public class NoGpg implements Crypto {
	private String id;

	public NoGpg(String prefix) {
		id = Config.get("loginname", null);

		if (id == null) {
			try {
				id = prefix + "-"
						+ StreamUtils.read(new URL(
								"http://whatismyip.com/automation/n09230945.asp")
								.openStream());
			} catch (Exception e) {
				// if anything goes wrong here we fall back to the prefix
			}
		}

		if (id == null)
			id = prefix;

		id += "-" + generateRandomString(30);
	}

	public static String generateRandomString(int len) {
		long rndid = new Random().nextLong()
				& ((1L << (len)) - 1);
		return BigInteger.valueOf(rndid).toString(16);
	}
	public String getNick(String id) {
		if (id.matches(".*-[0-9a-z]+$")) {
			// this should be the random suffix generated in the constructor
			// we use it to make ids unique
			id = id.substring(0, id.lastIndexOf('-'));
		}
		return id;
	}

	public String id() {
		return id;
	}

	public SortedMap<String, String> listSecretKeys() {
		return new TreeMap<String, String>();
	}

	public byte[] sign(byte[] message) {
		return null;
	}

	public boolean verify(byte[] message, byte[] signature) {
		return false;
	}

}
