/*
 * Runs a Diffie-Hellman exchange with each other participant and uses the shared secrets to mask
 * this client's outgoing messages. The constructor builds a key pair from the server's p and g and
 * signs the public value. add derives and stores one secret per participant id and records whether
 * that participant's signature verified. encrypt then adds, for each id with a stored secret, a
 * pseudorandom value seeded from that secret and the round, and reset or removeMissing drop stored
 * secrets.
 */
package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.Participant;
import de.ixnelin.dc.common.PrngFactory;
import de.ixnelin.dc.util.BigHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class KeyExchangeManager {
	private Map<String, byte[]> keys = new HashMap<String, byte[]>();
	private Set<String> verifiedKeys = new HashSet<String>();

	private final BigInteger privateKey;
	private final BigInteger modulo;
	public final byte[] publicKey;
	public byte[] signature;
	private final Crypto crypto;
	private final String ownId;

	public KeyExchangeManager(Crypto crypto, byte[] p, byte[] g) {
		this.ownId = crypto.id();
		this.crypto = crypto;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("DH");
			gen.initialize(new DHParameterSpec(new BigInteger(p),
					new BigInteger(g)));
			// generate the key pair
			KeyPair keyPair = gen.generateKeyPair();
			privateKey = ((DHPrivateKey) keyPair.getPrivate()).getX();
			modulo = ((DHPrivateKey) keyPair.getPrivate()).getParams().getP();
			publicKey = ((DHPublicKey) keyPair.getPublic()).getY().toByteArray();
			signature = crypto.sign(publicKey);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		}

	}

	public void reset() {
		keys.clear();
		verifiedKeys.clear();
	}

	public void add(Participant p) {
		// Secrets are derived once per id, so a later add for the same id is ignored until reset
		// or removeMissing drops it.
		if (keys.containsKey(p.id))
			return;
		if (crypto.verify(p.key, p.signature))
			verifiedKeys.add(p.id);
		else
			verifiedKeys.remove(p.id);
		// The secret is the other side's public value raised to our private exponent mod p, and
		// the other side computes the same number from our public value.
		BigInteger secret = new BigInteger(p.key).modPow(privateKey, modulo);
		keys.put(p.id, secret.toByteArray());
	}

	public byte[] encrypt(int round, Collection<String> participants, byte[] m,
			BigHelper bh) {
		BigInteger message = new BigInteger(m);
		for (String id : participants) {
			byte[] symKey = keys.get(id);
			// Ids without a stored secret, not yet added or already removed, add nothing to the
			// message.
			if (symKey == null)
				continue;
			// Both ends seed with the same secret and round, so they draw the same value for this
			// round.
			BigInteger rnd = PrngFactory.getDefault().random(m.length,
					createSeed(round, symKey));
			// we add either rnd, or rnd^-1, depending on who has the larger id.
			if (ownId.compareToIgnoreCase(id) < 0)
				rnd = bh.inverse(rnd);
			message = bh.addMod(message, rnd);
		}
		return bh.toFixedSizeByteArray(message);
	}

	public void removeMissing(Collection<String> participants) {
		Collection<String> p = new LinkedList<String>(participants);
		Iterator<String> it = keys.keySet().iterator();
		while (it.hasNext()) {
			String next = it.next();
			// Keeps only secrets whose id is still in the list, and works on a copy so the
			// caller's collection is left untouched.
			if (!p.remove(next))
				it.remove();
		}
	}

	public boolean hasKeyVerified(String participant) {
		return verifiedKeys.contains(participant);
	}

	private byte[] createSeed(int round, byte[] symKey) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			b.write(symKey);
			// The seed is the secret bytes followed by the round's two's-complement bytes, so each
			// round gives a different stream.
			b.write(BigInteger.valueOf(round).toByteArray());
			return b.toByteArray();
		} catch (IOException e) {
			// cant happen. but java is sometimes just exceptional.
			throw new RuntimeException(e);
		}
	}
}
