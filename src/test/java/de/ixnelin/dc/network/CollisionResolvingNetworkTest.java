/*
 * Tests CollisionResolvingNetwork against an in-memory server. Four threads each send one line
 * through their own CollisionResolvingNetwork, each over a Participant that adds its message into
 * sums shared by all of them. A CyclicBarrier ends each round once all four have sent, and every
 * sender gets back one Message holding the modular sum of the texts and of the collision counts.
 */
package de.ixnelin.dc.network;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.util.BigHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class CollisionResolvingNetworkTest {
	/**
	 * One sender has an empty line and two send the same line; the barrier's party count is taken
	 * from this array's length.
	 */
	private static final String[] SENT = { "alpha", "beta", "beta", "" };
	private BigInteger text = BigInteger.ZERO;
	private int count;
	private Message round;
	// the server's part: a round ends when every participant has sent, with the sum of all
	private final CyclicBarrier barrier = new CyclicBarrier(SENT.length, () -> {
		// CyclicBarrier runs this action in the last thread to arrive, before any waiting thread
		// is released, so each sender sees this round's message; the sums are then reset for the
		// next round.
		round = new Message(text, count, null);
		text = BigInteger.ZERO;
		count = 0;
	});

	private class Participant implements SynchronousNetwork {
		public Collection<Message> send(Message msg) {
			// All four threads add into the same fields, so they lock on the test object.
			synchronized (CollisionResolvingNetworkTest.this) {
				text = BigHelper.text.addMod(text, msg.textAsInt);
				count += msg.collisionCount;
			}
			try {
				barrier.await();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// round is read after the barrier and is replaced only when the next round trips it,
			// which cannot happen until this thread sends again.
			return Collections.singletonList(round);
		}

		public void register(Callback callback) {
		}

		public void close() {
		}

		public KeyExchangeManager getKeyManager() {
			return null;
		}
	}

	/** Lines sent in the same round, equal ones too, all reach every participant. */
	@Test(timeout = 20000)
	public void everyLineArrives() throws Exception {
		BigHelper.init(1024);
		ExecutorService pool = Executors.newCachedThreadPool();
		List<Future<Collection<Message>>> results = new ArrayList<Future<Collection<Message>>>();
		for (String s : SENT) {
			CollisionResolvingNetwork network = new CollisionResolvingNetwork(new Participant());
			// All four sends must block at the barrier at the same time, so each needs its own
			// thread; a cached pool creates threads as needed.
			results.add(pool.submit(() -> network.send(new Message(s))));
		}
		for (Future<Collection<Message>> result : results) {
			List<String> texts = new ArrayList<String>();
			// Empty messages are skipped and the rest sorted, since the order in which lines come
			// out is not fixed.
			for (Message m : result.get())
				if (!m.isEmpty())
					texts.add(m.text);
			Collections.sort(texts);
			assertEquals(asList("alpha", "beta", "beta"), texts);
		}
	}
}
