/*
 * Tests the server both over XML-RPC and by direct calls. roundsOverXmlRpc runs a whole session
 * through two proxies against the server started by Dc.server. roundRules and chunkRules call
 * ServerImpl directly to check when a round ends, which submissions are refused, the timeout and
 * chunk sums. Sends return 1024-byte results, so expected values are built with sum.
 */
package de.ixnelin.dc.server;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.ixnelin.dc.Dc;
import de.ixnelin.dc.network.XmlRpcServer;
import de.ixnelin.dc.util.BigHelper;

import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ServerTest {
  /**
   * A cached pool gives each blocking call its own thread; a send in a round with other
   * participants waits until they submit as well.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool();

  private <T> Future<T> later(Callable<T> call) {
    return pool.submit(call);
  }

  /**
   * Returns size bytes, all zero except the last, which holds value; sum(12, 1024) is 1023 zeros
   * followed by 12.
   */
  private static byte[] sum(int value, int size) {
    byte[] b = new byte[size];
    b[size - 1] = (byte) value;
    return b;
  }

  /** Job 1 through Main, the servlet and XML-RPC: login, participants, keys, send, chunk, logout. */
  @Test
  public void roundsOverXmlRpc() throws Exception {
    Dc.server();
    XmlRpcServer a = Dc.proxy(), b = Dc.proxy();
    Dc.until(() -> a.getParticipants().isEmpty());
    int round = a.login("a", new byte[]{1}, new byte[]{2});
    Dc.until(() -> a.round() == round && a.getParticipants().equals(asList("a")));
    // b logs in while round r is open, so it is expected to join only at the next round.
    assertEquals(round + 1, b.login("b", new byte[]{3}, new byte[0]));
    // a is the only participant of round r, so its send ends the round at once and returns its own
    // 5 in a 1024-byte result.
    assertArrayEquals(sum(5, 1024), a.send("a", round, new byte[]{5}));

    assertEquals(round + 1, a.round());
    assertEquals(new HashSet<String>(asList("a", "b")), new HashSet<String>(a.getParticipants()));
    assertArrayEquals(new byte[]{2}, a.participant("a").getBinary("signature"));
    assertArrayEquals(new byte[]{3}, a.participant("b").getBinary("key"));
    // In round r + 1 both must submit, so a's send waits on another thread until b sends; both get
    // 5 + 7 = 12.
    Future<byte[]> fromA = later(() -> a.send("a", round + 1, new byte[]{5}));
    assertArrayEquals(sum(12, 1024), b.send("b", round + 1, new byte[]{7}));
    assertArrayEquals(sum(12, 1024), fromA.get());

    // Chunks 1 and 2 sum to 3, and the answer keeps the two-byte length submitted rather than
    // 1024.
    Future<byte[]> chunkA = later(() -> a.chunk("a", round + 1, 3, new byte[]{0, 1}));
    assertArrayEquals(new byte[]{0, 3}, b.chunk("b", round + 1, 3, new byte[]{0, 2}));
    assertArrayEquals(new byte[]{0, 3}, chunkA.get());

    a.logout("a");
    b.logout("b");
    Dc.until(() -> a.getParticipants().isEmpty());
  }

  private static String failure(Callable<?> call) {
    return assertThrows(RuntimeException.class, () -> call.call()).getMessage();
  }

  /** A round ends when all submitted or at the timeout, which drops who did not submit. */
  @Test
  public void roundRules() throws Exception {
    BigHelper.init(1024);
    ServerImpl s = new ServerImpl();
    int r = s.login("a", new byte[]{1}, new byte[0]);
    s.login("b", new byte[]{2}, new byte[0]);
    // b logged in during round r, so a alone submits in r and gets its 1 back at once.
    assertArrayEquals(sum(1, 1024), s.send("a", r, new byte[]{1}));
    assertEquals(new HashSet<String>(asList("a", "b")), new HashSet<String>(s.getParticipants()));

    FutureTask<byte[]> fromA = new FutureTask<byte[]>(() -> s.send("a", r + 1, new byte[]{2}));
    Thread waiting = new Thread(fromA);
    waiting.start();
    // The rejection checks begin only once a's send is blocked in the server, so a's submission
    // for r + 1 is in place.
    Dc.until(() -> waiting.getState() == Thread.State.WAITING);
    assertTrue(failure(() -> s.send("a", r + 1, new byte[]{2})).startsWith("Already submitted"));
    // Round r is already over, so b may not send for it.
    assertTrue(failure(() -> s.send("b", r, new byte[]{2})).startsWith("Wrong round"));
    assertTrue(failure(() -> s.send("c", r + 1, new byte[]{2})).startsWith("Not logged in"));
    // Logging out does not withdraw a's submission: b's 4 plus a's 2 gives 6, which the blocked
    // send also returns, while a is no longer listed.
    s.logout("a");
    assertArrayEquals(sum(6, 1024), s.send("b", r + 1, new byte[]{4}));
    assertArrayEquals(sum(6, 1024), fromA.get());
    assertEquals(asList("b"), s.getParticipants());

    // tick is expected to end the open round by timeout and drop b, who has not submitted to it.
    s.tick();
    assertTrue(s.getParticipants().isEmpty());
  }

  /** Chunks are summed over who submitted in their round, each participant once. */
  @Test
  public void chunkRules() throws Exception {
    BigHelper.init(1024);
    ServerImpl s = new ServerImpl();
    int r = s.login("a", new byte[]{1}, new byte[0]);
    // a has not sent in round r yet, so its chunk is refused.
    assertTrue(failure(() -> s.chunk("a", r, 0, new byte[]{1})).endsWith("is unknown"));
    s.send("a", r, new byte[]{1});
    // As the only submitter, a gets its own chunk back; a second chunk with the same index is then
    // refused.
    assertArrayEquals(new byte[]{0, 9}, s.chunk("a", r, 0, new byte[]{0, 9}));
    assertTrue(failure(() -> s.chunk("a", r, 0, new byte[]{0, 9})).startsWith("Already submitted chunk"));
  }
}
