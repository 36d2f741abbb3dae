package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Message;

import java.util.Collection;

public interface SynchronousNetwork {
	interface Callback {
		void participants(Collection<String> participants);
		void relogin();
		void broken();
	}

	/**
	 * registers the callback. from now on, callback.participants will be called every round
	 */
	void register(Callback callback);

	/**
	 * sends a message and waits for the server to return the result (= all sent messages).
	 * explicitly blocks for as long as the round time is (even for empty messages).
	 */
	Collection<Message> send(Message msg);

	void close();
	
	/**
	 * returns the manager.
	 */
	KeyExchangeManager getKeyManager();
}
