package net.tornelio.repository.processforward;

import java.net.InetAddress;

import net.tornelio.constants.MessageTypes;

/**
 * The Class ProcessedTuple.
 */
public class ProcessedTuple {

	/** The message type. */
	private MessageTypes type;

	/** The address. */
	private InetAddress address;

	/** The sequence number. */
	private int sequenceNumber;

	/** The validity time. */
	private long time;

	/**
	 * Creates a new ProcessedTuple object.
	 *
	 * @param type           the message type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @param time           the validity time
	 */
	public ProcessedTuple(MessageTypes type, InetAddress address, int sequenceNumber, long time) {
		this.type = type;
		this.address = address;
		this.sequenceNumber = sequenceNumber;
		// Absolute System.nanoTime deadline; the sets drop the tuple once it is earlier than now.
		this.time = time;
	}

	/**
	 * Gets the message type.
	 *
	 * @return the message type
	 */
	public MessageTypes getType() {
		return type;
	}

	/**
	 * Gets the address.
	 *
	 * @return the address
	 */
	public InetAddress getAddress() {
		return address;
	}

	/**
	 * Gets the sequence number.
	 *
	 * @return the sequence number
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Gets the validity time.
	 *
	 * @return the validity time
	 */
	public long getTime() {
		return time;
	}

}
