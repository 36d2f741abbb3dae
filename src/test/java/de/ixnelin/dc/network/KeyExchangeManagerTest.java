/*
 * Tests that KeyExchangeManager's pads cancel out. Two managers, built from NoGpg identities and
 * the group parameters of a new ServerImpl, each add the other as a participant and encrypt for
 * round 7. The modular sum of both outputs must then decode to the one real message.
 */
package de.ixnelin.dc.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.common.NoGpg;
import de.ixnelin.dc.common.Participant;
import de.ixnelin.dc.common.PrngFactory;
import de.ixnelin.dc.network.Server.Information;
import de.ixnelin.dc.server.ServerImpl;
import de.ixnelin.dc.util.BigHelper;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class KeyExchangeManagerTest {

	/** Two participants' pads cancel out in the sum, so only the sent text is left. */
	@Test
	public void padsCancelOut() {
		BigHelper.init(1024);
		Information info = new ServerImpl().information();
		NoGpg ca = new NoGpg("a"), cb = new NoGpg("b");
		KeyExchangeManager ma = new KeyExchangeManager(ca, info.p, info.g);
		KeyExchangeManager mb = new KeyExchangeManager(cb, info.p, info.g);
		ma.add(new Participant(cb.id(), mb.publicKey, mb.signature));
		mb.add(new Participant(ca.id(), ma.publicKey, ma.signature));
		List<String> ids = asList(ca.id(), cb.id());

		byte[] text = new Message("hi").prepareSend();
		// Only one side sends text and the other sends an empty message, so the sum should hold
		// nothing but "hi".
		byte[] fromA = ma.encrypt(7, ids, text, BigHelper.whole);
		byte[] fromB = mb.encrypt(7, ids, Message.createEmpty().prepareSend(), BigHelper.whole);
		assertFalse(Arrays.equals(text, fromA));
		// Both round 8 and round 7 + 256 must give other output than round 7, so even a round with
		// the same low byte changes the pad.
		assertFalse(Arrays.equals(fromA, ma.encrypt(8, ids, text, BigHelper.whole)));
		assertFalse(Arrays.equals(fromA, ma.encrypt(7 + 256, ids, text, BigHelper.whole)));
		// The default PRNG's 32 bytes for this input must differ between their first and second
		// 16-byte halves.
		byte[] pad = new BigHelper(32).toFixedSizeByteArray(PrngFactory.getDefault().random(32, text));
		assertFalse(Arrays.equals(Arrays.copyOfRange(pad, 0, 16), Arrays.copyOfRange(pad, 16, 32)));
		BigInteger sum = BigHelper.whole.addMod(new BigInteger(fromA), new BigInteger(fromB));
		assertEquals("hi", Message.createFromBinary(BigHelper.whole.toFixedSizeByteArray(sum), 7).text);
		assertFalse(ma.hasKeyVerified(cb.id()));

		// With the other participant gone no pad is left, so encrypting is expected to return the
		// text unchanged.
		ma.removeMissing(asList(ca.id()));
		assertArrayEquals(text, ma.encrypt(7, ids, text, BigHelper.whole));
	}
}
