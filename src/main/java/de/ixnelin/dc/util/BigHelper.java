package de.ixnelin.dc.util;

import de.ixnelin.dc.common.Message;

import java.math.BigInteger;

public class BigHelper {
	public final BigInteger modulo; // modulo = 1000...0
	public final int modSize;  // number of bytes length

	/**
	 * modulo is 256^size, the byte array {1, 0, ..., 0} of size+1 bytes read big-endian; for
	 * example, size 2 gives 65536, so results fit in exactly size bytes.
	 */
	public BigHelper(int size) {
		modSize = size;
		byte[] b = new byte[size+1];
		b[0]=1;
		modulo = new BigInteger(b);
	}

	public BigInteger addMod( BigInteger a, BigInteger b ) {
		return a.add(b).mod(modulo);
	}

	public BigInteger inverse(BigInteger a) {
		return modulo.subtract(a);
	}

	/**
	 * Keeps only the low modSize bytes, which drops a leading sign byte from toByteArray; shorter
	 * values are left-padded with zero bytes.
	 */
	public byte[] toFixedSizeByteArray(BigInteger msg) {
		byte[] b=new byte[modSize];
		byte[] msgBin=msg.toByteArray();
		if(msgBin.length>modSize) {
			System.arraycopy(msgBin, msgBin.length-modSize, b, 0, modSize);
		} else {
			System.arraycopy(msgBin, 0, b, modSize-msgBin.length, msgBin.length);
		}
		return b;
	}

	/**
	 * Helper for the whole message size
	 */
	public static BigHelper whole;
	/**
	 * Helper for the text part of a message (message size minus 6 bytes)
	 */
	public static BigHelper text;
	public static void init(int messageSize) {
		whole = new BigHelper(messageSize);
		text = new BigHelper(messageSize-Message.HEADER_SIZE);
	}
}
