/*
 * Declares a round-based server contract: callers read fixed parameters through Information, log
 * in and out by id, query the round and participants, and submit per-round messages or numbered
 * chunks that each return a combined result.
 */
package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Participant;

import java.util.List;

public interface Server {
  class Information {
    public final byte[] p;
    public final byte[] g;
    public final int roundTime;
    public final int messageSize;

    public Information(byte[] p, byte[] g, int roundTime, int messageSize) {
      this.p = p;
      this.g = g;
      this.roundTime = roundTime;
      this.messageSize = messageSize;
    }
  }

  Information information();

  int login(String id, byte[] key, byte[] signature);

  int round();

  List<String> getParticipants();

  Participant participant(String id);

  void logout(String id);

  byte[] send(String id, int round, byte[] message);

  byte[] chunk(String id, int round, int chunk, byte[] message);
}
