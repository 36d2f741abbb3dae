/*
 * Turns a blocking network into a push one. A background thread sends the oldest queued message,
 * or an empty one when nothing is queued, and passes each returned message to the callback, then
 * sleeps roundTime ms. register must run first, since it sets the callback and starts the thread.
 * close stops the loop after the current sleep.
 */
package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Message;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Takes a synchronous network and a tick-timeout to provide
 * an asynchronous interface (that is, Callback.received(msg) 
 * will be triggered for each round)
 */
public class Sync2AsyncNetwork implements AsynchronousNetwork{
	private Callback callback;
	private final BlockingQueue<Message> toSend = new LinkedBlockingQueue<Message>();
	final private SynchronousNetwork network;
	private boolean shutdown = false;
	private final Thread tickThread = new Thread() {
		@Override
		public void run() {
			while (!shutdown) {
				tick();
				try {
					sleep(roundTime);
				} catch (InterruptedException e) {
				}
			}
		}
	};
	private final int roundTime;

	public Sync2AsyncNetwork(SynchronousNetwork network, int roundTime) {
		this.network = network;
		this.roundTime = roundTime;
	}

	@Override
	public void send(Message msg) {
		toSend.add(msg);
	}

	private void tick() {
		Message nextMessage = getNextMessage();
		Collection<Message> msgs = network.send(nextMessage);
		for (Message msg : msgs)
			callback.received(msg);
	}

	protected Message getNextMessage() {
		Message nextMessage = toSend.poll();
		if (nextMessage == null)
			nextMessage = Message.createEmpty(); // if queue is empty, a dummy message is send
		return nextMessage;
	}

	@Override
	public void register(Callback callback) {
		this.callback = callback;
		network.register(callback);
		// A Thread can be started only once, so a second register throws
		// IllegalThreadStateException.
		tickThread.start();
	}

	@Override
	public void close() {
		shutdown = true;
		network.close();
	}

	@Override
	public KeyExchangeManager getKeyManager() {
		return network.getKeyManager();
	}
}
