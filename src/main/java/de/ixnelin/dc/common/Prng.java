package de.ixnelin.dc.common;

import java.math.BigInteger;

/** Pseudorandom number generator. This is used to generate 
 * BigIntegers from a given basic seed. For a fixed seed the
 * same numbers are generated.
 */
public interface Prng {
	/** Create a new pseudorandom BigInteger
	 * @param sizeInBytes size of the returned integer
	 * @param seed seed value. For equal seeds the returned numbers must be identical, for
	 * different seeds they must be unique with high probability.
	 */
	public BigInteger random(int sizeInBytes, byte[] seed);
}
