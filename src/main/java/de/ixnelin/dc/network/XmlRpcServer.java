/*
 * Remote server calls made through an XML-RPC proxy: login and logout, DH parameters, round
 * timing, participant lookup, and per-round message and chunk submission.
 */
package de.ixnelin.dc.network;

import java.util.List;

import redstone.xmlrpc.XmlRpcStruct;

public interface XmlRpcServer {
	public int login(String id, byte[] publicKey, byte[] signature);

	public byte[] p();

	public byte[] g();

	public int round();

	public int roundTime();

	public int messageSize();

	public List<String> getParticipants();

	public XmlRpcStruct participant(String id);

	public int logout(String id);

	public byte[] send(String id, int round, byte[] message);

	public byte[] chunk(String id, int round, int chunk, byte[] message);

}
