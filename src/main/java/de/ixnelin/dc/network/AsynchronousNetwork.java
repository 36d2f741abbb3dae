/*
 * Push-style network: callers queue messages with send, and the registered callback receives each
 * delivered message.
 */
package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Message;

public interface AsynchronousNetwork {
	interface Callback extends SynchronousNetwork.Callback {
		void received(Message packet);
	}

	void send(Message packet);

	void register(Callback callback);

	void close();
	
	KeyExchangeManager getKeyManager();
}
