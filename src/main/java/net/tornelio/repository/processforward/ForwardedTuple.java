package net.tornelio.repository.processforward;

import java.net.InetAddress;

import net.tornelio.constants.MessageTypes;

/**
 * Holds information about what packets have been forwarded, intentional information that may be used to decide if a
 * similar packet will not be forwarded but thrown out.
 */
public class ForwardedTuple {

	/** The type of packet. */
	private MessageTypes type;

	/** The originator address. */
	private InetAddress address;

	/** The sequence number. */
	private int sequenceNumber;

	/** The nanotime the information is valid. */
	private long time;

	/**
	 * Creates a new ForwardedTuple object.
	 *
	 * @param type           the type of packet
	 * @param address        the originator address
	 * @param sequenceNumber the sequence number
	 * @param time           time the information is valid
	 */
	public ForwardedTuple(MessageTypes type, InetAddress address, int sequenceNumber, long time) {
		// time is expected as an absolute System.nanoTime deadline, not a duration.
		this.type = type;
		this.address = address;
		// The sequence number is stored as given with no range check or wrap handling.
		this.sequenceNumber = sequenceNumber;
		this.time = time;
	}

	/**
	 * Gets the type of packet.
	 *
	 * @return the message type of the tuple
	 */
	public MessageTypes getType() {
		return type;
	}

	/**
	 * Gets the originator address.
	 *
	 * @return the originator address
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * Gets the sequence number of the packet.
	 *
	 * @return the sequence number of the packet
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Gets the nanotime the information is valid.
	 *
	 * @return the nanotime the information is valid
	 */
	public long getTime() {
		return time;
	}

}
