package de.ixnelin.dc.common;

import java.util.SortedMap;

/** Each client that whishes to participate in our network requires to implement the methods
 * defined by this interface.
 * 
 */
public interface Crypto {
	
	/** Returns all secret keys that are installed on this machine. 
	 */
	public SortedMap<String, String> listSecretKeys();
	/** Return a "Nickname". This is a short human-readable name generated
	 * from the id, which should not contain spaces or too fancy characters.
	 * @param id the id. E.g. the text will contain a unique suffix to avoid
	 * collisions. "<Nick>-<suffix>"
	 */
	public String getNick(String id);
	
	/** @return The ID that we assigned to us. It will
	 * usually contain a unique suffix, so there is no
	 * chance of colliding nicknames
	 */
	public String id();
	
	/** Verify the message
	 * @param message Verify that this is used to generate the signature
	 * @param signature Length might be zero, and we just return false, then.
	 * @return true if the signature was verified. The validity of the public key is not checked.
	 */
	public boolean verify(byte[] message, byte[] signature);
	
	/** Sign the given message with our key
	 * @return The signature
	 */
	public byte[] sign(byte[] message);
}
