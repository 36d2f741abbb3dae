/*
 * Checks Message's fixed-size binary form and how sums of encodings behave. Adding several
 * senders' encodings modulo BigHelper.whole decodes to a collision whose count is the number of
 * non-empty messages. Subtracting one known message then recovers the rest. Each test calls
 * BigHelper.init(1024) first, which gives the 1024-byte encodings checked here.
 */
package de.ixnelin.dc.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.ixnelin.dc.util.BigHelper;

import java.math.BigInteger;

import org.junit.Test;

public class MessageTest {

	/**
	 * The encodings are added as BigIntegers modulo BigHelper.whole and the result is decoded
	 * again at full length.
	 */
	private static Message sum(Message... msgs) {
		BigInteger sum = BigInteger.ZERO;
		for (Message m : msgs)
			sum = BigHelper.whole.addMod(sum, new BigInteger(m.prepareSend()));
		return Message.createFromBinary(BigHelper.whole.toFixedSizeByteArray(sum), null);
	}

	/** The binary form keeps text and collision count, and sums of them count the senders. */
	@Test
	public void encodingAndCollisions() {
		BigHelper.init(1024);
		Message m = new Message("h\u00e9llo");
		assertEquals(1024, m.prepareSend().length);
		// The decoded count is 1 even though 3 is passed as the second argument.
		Message back = Message.createFromBinary(m.prepareSend(), 3);
		assertEquals("h\u00e9llo", back.text);
		assertEquals(1, back.collisionCount);
		assertTrue(Message.createFromBinary(Message.createEmpty().prepareSend(), null).isEmpty());

		// The empty message adds nothing to the count, so three encodings give a collision of 2.
		Message collision = sum(m, new Message("abc"), Message.createEmpty());
		assertTrue(collision.isCollision());
		assertEquals(2, collision.collisionCount);
		assertEquals("abc", collision.subtract(m).text);
		assertEquals(1, collision.subtract(m).collisionCount);

		// An array too short to decode and a header with byte 1 set both yield null.
		assertNull(Message.createFromBinary(new byte[5], null));
		byte[] badHeader = new byte[10];
		badHeader[1] = 1;
		assertNull(Message.createFromBinary(badHeader, null));
	}

	/** The median splits a collision: the larger text waits, the smaller one is sent again. */
	@Test
	public void median() {
		BigHelper.init(1024);
		Message a = new Message("a"), c = new Message("c");
		Message collision = sum(a, c);
		// The median of "a" and "c" decodes as "b"; "c" lies above it and "a" does not.
		assertEquals("b", collision.getMedian().text);
		assertTrue(c.isGreaterThanMedian(collision));
		assertFalse(a.isGreaterThanMedian(collision));
	}
}
