package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Message;

import java.util.Collection;
import java.util.LinkedList;

/**
 * resolves collisions reported by the server by sending messages again until
 * each participant receives his message.
 */
public class CollisionResolvingNetwork implements SynchronousNetwork {
	private final SynchronousNetwork network;

	public CollisionResolvingNetwork(SynchronousNetwork network) {
		this.network = network;
	}

	public void close() {
		network.close();
	}

	public KeyExchangeManager getKeyManager() {
		return network.getKeyManager();
	}

	public void register(Callback callback) {
		network.register(callback);
	}

	public synchronized Collection<Message> send(final Message msg) {
		Collection<Message> msgs = network.send(msg);
		Collection<Message> result = new LinkedList<Message>();
		for (Message m : msgs)
			resolve(msg, m, result);
		return result;
	}

	private void resolve(Message orig, Message collision, Collection<Message> result) {
		if (!collision.isCollision()) {
			// no collision. we save this message as our result
			result.add(collision);
			return;
		}
		// collision. we re-send our own message, if our message was not
		// greater than the median of the collision,
		// otherwise send an empty (dummy) message
		Message nextMsg = orig.isGreaterThanMedian(collision) ? Message
				.createEmpty() : orig;
		Collection<Message> msgs = network.send(nextMsg);
		if (allMessagesEqual(collision, msgs)) {
			// if all messages were equal to the collision message, we add
			// the median as often as the collision says
			for (int i = 0; i < collision.collisionCount; i++)
				result.add(collision.getMedian());
			return;
		}
		// as long as there are other messages in the collision, we recalculate
		Message sub = collision;
		for (Message m : msgs) {
			resolve(orig, m, result);
			sub = sub.subtract(m);
		}
		resolve(orig, sub, result);
	}

	private boolean allMessagesEqual(Message collision, Collection<Message> msgs) {
		for (Message m : msgs) {
			if (!collision.equals(m))
				return false;
		}
		return true;
	}
}
