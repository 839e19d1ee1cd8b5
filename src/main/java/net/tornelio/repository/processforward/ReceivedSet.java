package net.tornelio.repository.processforward;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.constants.MessageTypes;

/**
 * The Class ReceivedSet.
 */
public class ReceivedSet {

	/** Log output. */
	private static Logger logger = Logger.getLogger(ReceivedSet.class.toString());

	/** The tuples. */
	private ArrayList<ReceivedTuple> tuples = new ArrayList<>();

	/**
	 * Checks if the ReceivedSet contains a similar ReceivedTuple.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @return true, if the ReceivedSet contains a similar ReceivedTuple
	 */
	public boolean contains(MessageTypes type, InetAddress address, int sequenceNumber) {
		for (ReceivedTuple tuple : tuples) {
			// All three of type, address and sequence number must match; time is not considered.
			if (tuple.getType().equals(type) && tuple.getAddress().equals(address)
					&& tuple.getSequenceNumber() == sequenceNumber) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a ReceivedTuple to the ReceivedSet.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @param time           the time
	 */
	public void addTuple(MessageTypes type, InetAddress address, int sequenceNumber, long time) {
		// No duplicate check; repeated adds stay until expiry.
		tuples.add(new ReceivedTuple(type, address, sequenceNumber, time));
	}

	/**
	 * Purges outdated ReceivedTuples.
	 */
	public void purge() {
		try {
			Iterator<ReceivedTuple> i = tuples.iterator();
			while (i.hasNext()) {
				ReceivedTuple tuple = i.next();
				// Strictly earlier deadlines are removed; errors are logged and swallowed.
				if (tuple.getTime() < System.nanoTime()) {
					i.remove();
				}
			}
		} catch (Exception e) {
			logger.warning("ERROR in GeneralSet: " + e);
		}
	}

}
