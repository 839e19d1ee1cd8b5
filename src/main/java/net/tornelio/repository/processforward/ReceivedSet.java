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
	private ArrayList<ProcessedTuple> tuples = new ArrayList<>();

	/**
	 * Checks if the ReceivedSet contains a similar ProcessedTuple.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @return true, if the ReceivedSet contains a similar ProcessedTuple
	 */
	public boolean contains(MessageTypes type, InetAddress address, int sequenceNumber) {
		for (ProcessedTuple tuple : tuples) {
			// All three of type, address and sequence number must match; time is not considered.
			if (tuple.getType().equals(type) && tuple.getAddress().equals(address)
					&& tuple.getSequenceNumber() == sequenceNumber) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a ProcessedTuple to the ReceivedSet.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @param time           the time
	 */
	public void addTuple(MessageTypes type, InetAddress address, int sequenceNumber, long time) {
		// No duplicate check; repeated adds stay until expiry.
		tuples.add(new ProcessedTuple(type, address, sequenceNumber, time));
	}

	/**
	 * Purges outdated ProcessedTuples.
	 */
	public void purge() {
		try {
			Iterator<ProcessedTuple> i = tuples.iterator();
			while (i.hasNext()) {
				ProcessedTuple tuple = i.next();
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
