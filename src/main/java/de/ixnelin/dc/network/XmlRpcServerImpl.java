/*
 * Forwards each call of the XmlRpcServer interface to a wrapped Server. The Information is fetched
 * once in the constructor, so p, g, roundTime and messageSize answer from that snapshot, while
 * login, round, participants and submissions go to the server on every call.
 */
package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Participant;

import java.util.List;

import redstone.xmlrpc.XmlRpcStruct;

public class XmlRpcServerImpl implements XmlRpcServer {
  private final Server server;

  private Server.Information information;

  public XmlRpcServerImpl(Server server) {
    this.server = server;
    information = server.information();
  }

  public int login(String id, byte[] key, byte[] signature) {
    return server.login(id, key, signature);
  }

  public byte[] p() {
    return information.p;
  }

  public byte[] g() {
    return information.g;
  }

  public int round() {
    return server.round();
  }

  public int roundTime() {
    return information.roundTime;
  }

  public List<String> getParticipants() {
    return server.getParticipants();
  }

  /**
   * Always returns 0 after forwarding, so the remote caller receives a value even though
   * Server.logout returns nothing.
   */
  public int logout(String id) {
    server.logout(id);

    return 0;
  }

  public int messageSize() {
    return information.messageSize;
  }

  /**
   * An unknown id yields an empty struct rather than null; otherwise the struct carries id, key
   * and signature under those key names.
   */
  public XmlRpcStruct participant(String id) {
    Participant p = server.participant(id);

    if(p == null) return new XmlRpcStruct();

    XmlRpcStruct s = new XmlRpcStruct();
    s.put("id", p.id);
    s.put("key", p.key);
    s.put("signature", p.signature);
    return s;
  }

  public byte[] send(String id, int round, byte[] message) {
    return server.send(id, round, message);
  }

  public byte[] chunk(String id, int round, int chunkNo, byte[] message) {
    return server.chunk(id, round, chunkNo, message);
  }
}
