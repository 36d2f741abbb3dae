/*
 * Wraps an XmlRpcServer for one client, passing this client's own id on login, logout and send. It
 * turns raw XML-RPC results into null, Participant or Message values.
 */
package de.ixnelin.dc.chat;

import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.common.Participant;
import de.ixnelin.dc.network.XmlRpcServer;

import java.util.List;

import redstone.xmlrpc.XmlRpcStruct;

/** Implementation of the client side view of the server. This
 * class basically does type conversions. 
 *
 */
public class ServerClientSideImpl {
    private final XmlRpcServer server;
    public final String id;
    public final int messageSize;

    public ServerClientSideImpl(String id, XmlRpcServer server) {
        this.server = server;
        this.id = id;
        // Queried once here, so constructing this object already makes a call to the server.
        this.messageSize = server.messageSize();
    }

    public int login(byte[] key, byte[] signature) {
        // A missing signature is sent as an empty array, and participant() maps a zero-length
        // signature back to null.
        if (signature == null)
            signature = new byte[] {};
        return server.login(id, key, signature);
    }

    public byte[] p() {
        return server.p();
    }

    public byte[] g() {
        return server.g();
    }

    public int round() {
        return server.round();
    }

    public int roundTime() {
        return server.roundTime();
    }

    public List<String> getParticipants() {
        return server.getParticipants();
    }

    public Participant participant(String id) {
        XmlRpcStruct s = server.participant(id);
        // An empty struct means the server has no participant under this id.
        if (s.isEmpty())
            return null;
        byte[] sig = s.getBinary("signature");
        if (sig.length == 0)
            sig = null;
        return new Participant(s.getString("id"), s.getBinary("key"), sig);
    }

    public void logout() {
        server.logout(id);
    }

    public Message send(int round, byte[] message) {
        byte[] m = server.send(id, round, message);
        // An empty reply yields null, and createFromBinary also returns null for replies shorter
        // than six bytes or whose first two bytes do not sum to zero.
        if (m.length == 0)
            return null;
        return Message.createFromBinary(m, round);
    }

}
