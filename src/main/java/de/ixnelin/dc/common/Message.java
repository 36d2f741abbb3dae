package de.ixnelin.dc.common;

import de.ixnelin.dc.util.BigHelper;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * A message as used in our protocol. The message contains per definition all
 * required data to calculate our algorithm. Message object are immutable.
 */
public class Message {
	/**
	 * The size of the header in front of the binary encoding that is sent to
	 * the uber-dining-cryptographers-server.
	 */
	public static final int HEADER_SIZE = 6;

	/**
	 * The text of the message. Empty in case that no message has
	 * been sent.
	 */
	public final String text;
	/**
	 * If the messages are sent by colliding senders then the collisionCount
	 * grows. In case of a non-collision the collisionCount is exactly one
	 */
	public final int collisionCount;
	/**
	 * The round in which this message was created. This is only used for
	 * debugging. Currently, this does not influence the identity of this class
	 * (i.e. neither equals nor hashcode take care of this)
	 */
	public final Integer round;
	/**
	 * The text of a message as integer. The text is created from the content of
	 * <code>text</code> via String.getBytes("UTF-8").
	 */
	public final BigInteger textAsInt;
	transient BigInteger median;

	/**
	 * create a message object. The collision count is automatically set to one,
	 * or to zero for an empty text.
	 */
	public Message(String text) {
		this.text = text;
		this.round = null;
		try {
			this.textAsInt = "".equals(text) ? BigInteger.ZERO
					: new BigInteger(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		this.collisionCount = "".equals(text) ? 0 : 1;
	}

	/**
	 * @param round
	 *            this is only set for debugging
	 */
	public Message(BigInteger textAsInt, int collisionCount, Integer round) {
		this.textAsInt = textAsInt;
		try {
			this.text = textAsInt.equals(BigInteger.ZERO) ? "" : new String(
					textAsInt.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		this.collisionCount = collisionCount;
		this.round = round;
	}

	/** create a message object with empty text. This can be used as initial
	 * message. 
	 * The collisionCount will be zero.
	 */
	public static Message createEmpty() {
		return new Message("");
	}

	/**
	 * The reverse of prepareSend().
	 * 
	 * @param round
	 *            this is only set for debugging purposes
	 * @return null in case of an illegal message
	 */
	public static Message createFromBinary(byte[] msg, Integer round) {
		if (msg == null || msg.length < HEADER_SIZE)
			return null;
		int collisionCount = 256 * (msg[2] & 0xff) + (msg[3] & 0xff);
		if (0 != msg[0] + msg[1])
			return null;
		
		byte[] b = new byte[msg.length - HEADER_SIZE];
		System.arraycopy(msg, HEADER_SIZE, b, 0, b.length);
		BigInteger textAsInt = b.length == 0 ? BigInteger.ZERO : new BigInteger(b);
		return new Message(textAsInt, collisionCount, round);
	}

	/**
	 * We add <code>-msg</code>
	 */
	public Message subtract(Message msg) {
		BigInteger sub = BigHelper.text.addMod(this.textAsInt, BigHelper.text
				.inverse(msg.textAsInt));

		return new Message(sub, this.collisionCount - msg.collisionCount, null);
	}

	/**
	 * Create a byte array containing this instance. The returned array is the
	 * fixed-size encoding of <code>textAsInt</code>, whose first
	 * <code>HEADER_SIZE</code> bytes are overwritten by a header holding the
	 * collision count.
	 * 
	 * @param bh
	 *            used to convert between groups
	 */
	public byte[] prepareSend(BigHelper bh) {
		if (textAsInt == null)
			return new byte[bh.modSize];
		byte[] b = bh.toFixedSizeByteArray(textAsInt);
		byte[] header = { 0, 0, (byte) (collisionCount / 256),
				(byte) (collisionCount % 256), 0, 0 };
		System.arraycopy(header, 0, b, 0, header.length);
		return b;
	}

	/**
	 * @return Big-Integer representation of this message. The size is maximal
	 *         across all our groups
	 */
	public byte[] prepareSend() {
		return prepareSend(BigHelper.whole);
	}

	/**
	 * @see #getMedian()
	 * @return true if text is larger than median
	 */
	public boolean isGreaterThanMedian(Message other) {
		return textAsInt.compareTo(other.getMedian().textAsInt) > 0;
	}

	public Message getMedian() {
		return new Message(textAsInt.divide(BigInteger.valueOf(collisionCount)),
				1, null);
	}

	public boolean isEmpty() {
		return "".equals(text);
	}

	public boolean isCollision() {
		return collisionCount > 1;
	}

	public String toString() {
		if (isCollision()) {
			return "Message:collision(" + collisionCount + ")";
		} else {
			return "Message(" + text + ")";
		}
	}

	public boolean equals(Object obj) {
		if (null == obj || !(obj instanceof Message))
			return false;
		Message msg2 = (Message) obj;
		return textAsInt.equals(msg2.textAsInt);
	}

	public int hashCode() {
		return textAsInt.hashCode();
	}
}
