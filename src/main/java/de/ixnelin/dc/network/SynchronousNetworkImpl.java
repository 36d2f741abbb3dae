package de.ixnelin.dc.network;

import de.ixnelin.dc.chat.ServerClientSideImpl;
import de.ixnelin.dc.common.Crypto;
import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.common.Participant;
import de.ixnelin.dc.util.BigHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SynchronousNetworkImpl implements SynchronousNetwork {
	private Callback callback;
	private final KeyExchangeManager manager;
	private ServerClientSideImpl server;
	private int roundTime;
	private int round;
	private boolean retry;

	public SynchronousNetworkImpl(Crypto crypto, XmlRpcServer server) {
		this.server = new ServerClientSideImpl(crypto.id(), server);
		// the server delivers messageSize and roundTime (in ms)
		BigHelper.init(this.server.messageSize);
		roundTime = server.roundTime();
		this.manager = new KeyExchangeManager(crypto, server.p(), server.g());
		// login with our signed public key
		round = this.server.login(manager.publicKey, manager.signature);
	}

	@Override
	public synchronized Collection<Message> send(final Message msg) {
		// synchronized because round must be set to the EXPECTED new value
		if (server == null) {
			// occurs only when connection was closed (but send was called)
			return new LinkedList<Message>();
		}
		// we wait for a valid round
		List<String> participants = waitForRoundAndGetParticipants();
		for (String id : participants) {
			if (!id.equals(server.id)) {
				Participant p = server.participant(id);
				if (p != null)
					manager.add(p);
			}
		}
		manager.removeMissing(participants);
		callback.participants(participants);
		// sending our message
		Message roundMessage = null;
		try {
			roundMessage = server
					.send(round, manager.encrypt(round, participants,
							msg.prepareSend(), BigHelper.whole));
		} catch (RuntimeException e) {
			if (retry) {
				retry = false;
				throw e;
			}
			// maybe the server has given us a new round because a participant
			// has communicated with the server while we waited.
			retry = true;
			return send(msg);
		}
		retry = false;
		round++;
		if (roundMessage == null) {
			callback.broken();
			// we keep going
			return Collections.emptyList();
		} else {
			return Arrays.asList(roundMessage);
		}
	}

	/**
	 * waits until there is a new round
	 */
	private List<String> waitForRoundAndGetParticipants() {
		int serverRound = server.round();
		while (round > serverRound) {
			try {
				Thread.sleep(roundTime);
			} catch (InterruptedException e) {
				// okay to interrupt
			}
			serverRound = server.round();
		}
		round = serverRound;
		List<String> participants = server.getParticipants();
		if (!participants.contains(server.id)) {
			callback.relogin();
			manager.reset();
			round = server.login(manager.publicKey, manager.signature);
			return waitForRoundAndGetParticipants();
		}
		return participants;
	}

	@Override
	public void register(Callback callback) {
		this.callback = callback;
	}

	/**
	 * sends an empty message and waits for the next round. this is a race
	 * condition with other threads of calling this method (or send), but we
	 * assume that in long run, it doesnt matter if we mark disconnected
	 * prematurely.
	 */
	@Override
	public synchronized void close() {
		server.logout();
		int serverRound = server.round();
		if (round <= serverRound) {
			send(Message.createEmpty());
		}
		server = null;
	}

	@Override
	public KeyExchangeManager getKeyManager() {
		return manager;
	}

}
