/*
 * Hands out one ShaPrng, created at class load, to every caller.
 */
package de.ixnelin.dc.common;

public class PrngFactory {
	private static final Prng instance = new ShaPrng();
	
	public static Prng getDefault(){
		return instance;
	}
}
