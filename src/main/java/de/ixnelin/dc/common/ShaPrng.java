package de.ixnelin.dc.common;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Implementation of pseudorandomness that uses SHA-256 as basis. The implementation
 * is by no means fast, but its very easy.
 * 
 */
public class ShaPrng implements Prng{
	private MessageDigest sha;

	public ShaPrng(){
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}
	
	public BigInteger random(int sizeInBytes, byte[] seed) {
		byte[] digest = sha.digest(seed);
		byte[] buffer = new byte[sizeInBytes];
		for(int i = 0; i < buffer.length; i += digest.length / 2){
			// each further part of the buffer comes from the seed and its position
			if (i > 0) {
				sha.update(seed);
				digest = sha.digest(BigInteger.valueOf(i).toByteArray());
			}
			System.arraycopy(digest, 0, buffer, i, Math.min(digest.length/2, buffer.length - i));
		}
		return new BigInteger(buffer);
	}

}
