package de.ixnelin.dc.network;

import de.ixnelin.dc.common.Message;
import de.ixnelin.dc.util.BigHelper;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedList;

/**
 * wraps around SynchronousNetwork, reserving a chunk and sending the message in it
 */
public class RestNetwork implements SynchronousNetwork {
	private final SynchronousNetwork reservationNetwork;
	private SecureRandom rnd = new SecureRandom();
	private final XmlRpcServer server;
	private final String id;
	private SynchronousNetwork.Callback callback;
	private Collection<String> currentParticipants;

	public RestNetwork(SynchronousNetwork reservationNetwork, XmlRpcServer server, String id) {
		this.reservationNetwork = reservationNetwork;
		this.server = server;
		this.id = id;
	}

	public void close() {
		reservationNetwork.close();
	}

	public KeyExchangeManager getKeyManager() {
		return reservationNetwork.getKeyManager();
	}

	public void register(final SynchronousNetwork.Callback callback) {
		this.callback = callback;
		reservationNetwork.register(new SynchronousNetwork.Callback() {
			
			@Override
			public void participants(Collection<String> participants) {
				callback.participants(participants);
				currentParticipants = participants;
			}
			
			@Override
			public void relogin() {
				callback.relogin();
				
			}
			
			@Override
			public void broken() {
				callback.broken();
				
			}
		});

	}


	@Override
	public Collection<Message> send(Message msg) {
		// we reserve a random chunk, then send our data in every reserved chunk
		// (our message in ours, empty messages in the others)
		Collection<Message> result = new LinkedList<Message>();
		boolean gotOurMessageSent = false;
		while (!gotOurMessageSent) {
			byte[] b = new byte[BigHelper.text.modSize];
			int pos = rnd.nextInt(b.length);
			if (msg.isEmpty()) {
				// we just participate in the current reservations
				gotOurMessageSent = true;
			} else {
				// mark the chunk as reserved and encode the needed size above the low 3 bits
				b[pos] = (byte) ((sizeNeeded(msg) << 3) + 1);
			}
			Message reservation = new Message(new BigInteger(b), 1, null);
			// @see SynchronousNetworkImpl
			Collection<Message> msgs = reservationNetwork.send(reservation);
			for (Message receivedReservation : msgs) {
				byte[] reservations = BigHelper.text
						.toFixedSizeByteArray(receivedReservation.textAsInt);
				for (int i = 0; i < reservations.length; i++) {
					if ((reservations[i] & 7) == 1) {
						// we have a successful reservation for chunk i.
						Message dataMsg = i == pos ? msg : Message
								.createEmpty();
						BigHelper bh = new BigHelper(64 << (reservations[i] >> 3));
						byte[] data = reservationNetwork.getKeyManager().encrypt(
								receivedReservation.round, currentParticipants,
								dataMsg.prepareSend(bh), bh);
						// we now have our data prepared to send to the server
						Message m = Message.createFromBinary(server.chunk(id,
								receivedReservation.round, i, data), null);
						if (m != null)
							result.add(m);
						else
							callback.broken();
						if (i == pos)
							gotOurMessageSent = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * calculates the encoding of the needed size for this message
	 */
	private int sizeNeeded(Message msg) {
		int bl = msg.textAsInt.bitLength();
		int j = 0;
		// number starts at 64
		for (int i = 64; i < bl; i *= 2)
			j++;
		if (j > 31)
			j = 31;
		return j;
	}
}
