package net.tornelio.repository.processforward;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.constants.MessageTypes;

/**
 * The Class ProcessedSet.
 */
public final class ProcessedSet {

	/** Log output. */
	private static Logger logger = Logger.getLogger(ProcessedSet.class.toString());

	/** The unique reference to the one and only ProcessedSet. */
	private static ProcessedSet ref;

	/** The tuples. */
	private ArrayList<ProcessedTuple> tuples = new ArrayList<>();

	/**
	 * Gets the singleton ProcessedSet.
	 *
	 * @return the ProcessedSet
	 */
	public static synchronized ProcessedSet getProcessedSet() {
		// Lazily created under the class lock so only one instance exists.
		if (ref == null) {
			ref = new ProcessedSet();
		}
		return ref;
	}

	/**
	 * We don't want this class cloned, as it must be singleton style.
	 *
	 * @throws CloneNotSupportedException always
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	/**
	 * Checks if the ProcessedSet contains a similar ProcessedTuple.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @return true, if the ProcessedSet contains a similar ProcessedTuple
	 */
	public boolean contains(MessageTypes type, InetAddress address, int sequenceNumber) {
		for (ProcessedTuple tuple : tuples) {
			// A match needs equal type, originator address and sequence number; the stored time is
			// not considered.
			if (tuple.getType().equals(type) && tuple.getAddress().equals(address)
					&& tuple.getSequenceNumber() == sequenceNumber) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a ProcessedTuple to the ProcessedSet.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @param time           the time
	 */
	public void addTuple(MessageTypes type, InetAddress address, int sequenceNumber, long time) {
		// Adds unconditionally, so adding the same triple twice leaves two entries until both
		// expire.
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
				// Removes entries whose deadline is strictly before now; errors are logged and
				// swallowed.
				if (tuple.getTime() < System.nanoTime()) {
					i.remove();
				}
			}
		} catch (Exception e) {
			logger.warning("ERROR in GeneralSet: " + e);
		}
	}

}
