/*
 * Runs the rounds of a shared-message service. login queues an id in newParticipants, and each
 * tick freezes that queue into participants, publishes the finished round's combined message and
 * advances the round counter. In send, each participant adds its message once per round; the last
 * sender triggers tick, and the others wait on this object's monitor until a tick wakes them. A
 * timer thread from start also ticks when the countdown runs out. Each tick records the round's
 * submitters as a ChunkRound, and chunk uses that set to collect numbered chunks.
 */
package de.ixnelin.dc.server;

import de.ixnelin.dc.common.Participant;
import de.ixnelin.dc.network.Server;
import de.ixnelin.dc.util.BigHelper;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerImpl implements Server {
  /**
   * The timer subtracts 100 per 100 ms sleep, so a round that never fills ends after about 100
   * passes, roughly ten seconds.
   */
  private static final int ROUND_TIMEOUT = 10000;
  private static final Server.Information information = new Information(
      new BigInteger("f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a", 16).toByteArray(),
      new BigInteger("fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c7", 16).toByteArray(), 2000, 1024);

  private int round;

  private static class Key {
    byte[] key;
    byte[] signature;

    Key(byte[] k, byte[] sig) {
      key = k;
      signature = sig;
    }
  }

  /**
   * Logins for the next round; tick copies this map into participants, which stays fixed for the
   * current round.
   */
  private Map<String, Key> newParticipants = new HashMap<String, Key>();
  private Map<String, Key> participants = new HashMap<String, Key>();
  private Set<String> submits = new HashSet<String>();
  private BigInteger currentMessage = BigInteger.ZERO;
  private byte[] roundMessage;
  private int roundTimeRemaining;

  private static class ChunkRound {
    Set<String> participants;
    Map<Integer, Chunk> chunks = new HashMap<Integer, Chunk>();

    ChunkRound(Set<String> p) {
      participants = new HashSet<String>(p);
    }
  }

  private static class Chunk {
    BigInteger value = BigInteger.ZERO;
    Object lock = new Object();
    Collection<String> submits = new HashSet<String>();
  }

  /**
   * Keyed by the round that just ended: tick stores submitters under round before incrementing, so
   * round 5's submitters sit under key 5 while round 6 runs.
   */
  private Map<Integer, ChunkRound> chunks = Collections.synchronizedMap(new HashMap<Integer, ChunkRound>());

  public Information information() {
    return information;
  }

  public List<String> getParticipants() {
    return new LinkedList<String>(participants.keySet());
  }

  public Participant participant(String id) {
    Key key = participants.get(id);

    if(key == null) return null;

    return new Participant(id, key.key, key.signature);
  }

  /**
   * Returns round + 1 because the id only joins participants at the next tick. With no active
   * participants it ticks at once, e.g. round 3 becomes 4 and the id can send right away.
   */
  public synchronized int login(String id, byte[] key, byte[] signature) {
    newParticipants.put(id, new Key(key, signature));

    int roundToSend = round + 1;
    if(participants.isEmpty()) tick();
    return roundToSend;
  }

  /**
   * Only the next-round queue changes, so the id stays in the current participants until the next
   * tick.
   */
  public synchronized void logout(String id) {
    newParticipants.remove(id);
    if(newParticipants.isEmpty()) tick();
  }

  public int round() {
    return round;
  }

  public synchronized byte[] send(String id, int round, byte[] message) {
    if(round != this.round) throw new RuntimeException("Wrong round. We are in " + this.round);
    if(!participants.containsKey(id)) throw new RuntimeException("Not logged in");
    if(submits.contains(id)) throw new RuntimeException("Already submitted");

    currentMessage = BigHelper.whole.addMod(currentMessage, new BigInteger(message));
    submits.add(id);

    // With three participants, the first two block in wait and the third ticks. notifyAll then
    // wakes the first two, so all three return the same roundMessage; wait releases the monitor so
    // the others can enter meanwhile.
    if(submits.size() == participants.size()) {
      tick();
    } else {
      synchronized(this) {
        try {
          wait();
        } catch(InterruptedException e) {
        }
      }
    }

    return roundMessage;
  }

  public byte[] chunk(String id, int round, int chunkNo, byte[] message) {
    ChunkRound cr = chunks.get(round);
    if(cr == null) throw new RuntimeException("Round " + round + " is unknown");

    Chunk chunk;
    // the chunk size follows the length of the submitted message
    BigHelper bh = new BigHelper(message.length);
    // Lookup, creation and submission happen under the ChunkRound's lock, so concurrent first
    // submitters share one Chunk and duplicates are caught.
    synchronized(cr) {
      chunk = cr.chunks.get(chunkNo);
      if(chunk == null) {
        chunk = new Chunk();
        cr.chunks.put(chunkNo, chunk);
      }
      if(chunk.submits.contains(id)) throw new RuntimeException("Already submitted chunk " + chunkNo + " for round " + round);

      chunk.value = bh.addMod(chunk.value, new BigInteger(message));
      chunk.submits.add(id);
    }

    synchronized(chunk.lock) {
      // Blocks until as many ids have added to this chunk as submitted in that round; the last one
      // wakes the rest.
      if(chunk.submits.size() == cr.participants.size()) {
        chunk.lock.notifyAll();
      } else {
        try {
          chunk.lock.wait();
        } catch(InterruptedException e) {
        }
      }
    }

    return bh.toFixedSizeByteArray(chunk.value);
  }

  void start() {
    // BigHelper is initialised with the message size before the timer thread starts calling tick.
    BigHelper.init(information.messageSize);
    new Thread() {

      @Override
      public void run() {
        while(true) {
          if(roundTimeRemaining <= 0) tick();
          roundTimeRemaining -= 100;

          try {
            Thread.sleep(100);
          } catch(InterruptedException e) {
          }
        }
      }
    }.start();
  }

  public synchronized void tick() {
    roundTimeRemaining = ROUND_TIMEOUT;

    // Reads submits before it is cleared below; ChunkRound copies the set, so the clear does not
    // empty it.
    chunks.put(round, new ChunkRound(submits));
    round++;
    roundMessage = BigHelper.whole.toFixedSizeByteArray(currentMessage);
    currentMessage = BigInteger.ZERO;

    // Ids that sent nothing this round are dropped from the queue, so they leave at the next copy
    // and must log in again.
    for(String id : participants.keySet()) {
      if(!submits.contains(id)) newParticipants.remove(id);
    }
    participants = new HashMap<String, Key>(newParticipants);
    submits.clear();

    synchronized(this) {
      notifyAll();
    }
  }
}
