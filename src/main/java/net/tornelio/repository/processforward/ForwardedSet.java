package net.tornelio.repository.processforward;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.constants.MessageTypes;

/**
 * The Class ForwardedSet.
 */
public final class ForwardedSet {

	/** Log output. */
	private static Logger logger = Logger.getLogger(ForwardedSet.class.toString());

	/** The unique reference to the one and only ForwardedSet. */
	private static ForwardedSet ref;

	/** The tuples. */
	private ArrayList<ForwardedTuple> tuples = new ArrayList<>();

	/** Private constructor for singleton pattern */
	private ForwardedSet() {
		// Do nothing
	}

	/**
	 * Gets the singleton ForwardedSet.
	 *
	 * @return the ForwardedSet
	 */
	public static synchronized ForwardedSet getForwardedSet() {
		// Lazily created under the class lock so only one instance exists.
		if (ref == null) {
			ref = new ForwardedSet();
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
	 * Checks if the ForwardedSet contains a similar ForwardedTuple.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @return true, if the ForwardedSet contains a similar ForwardedTuple
	 */
	public boolean contains(MessageTypes type, InetAddress address, int sequenceNumber) {
		for (ForwardedTuple tuple : tuples) {
			// All three fields must match; the same sequence number from another originator or
			// type is a different entry.
			if (tuple.getType().equals(type) && tuple.getAddress().equals(address)
					&& tuple.getSequenceNumber() == sequenceNumber) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a ForwardedTuple to the ForwardedSet.
	 *
	 * @param type           the type
	 * @param address        the address
	 * @param sequenceNumber the sequence number
	 * @param time           the time
	 */
	public void addTuple(MessageTypes type, InetAddress address, int sequenceNumber, long time) {
		// No duplicate check is made; callers should test contains first or the list holds
		// repeats.
		tuples.add(new ForwardedTuple(type, address, sequenceNumber, time));
	}

	/**
	 * Purges outdated ForwardedTuples.
	 */
	public void purge() {
		try {
			Iterator<ForwardedTuple> i = tuples.iterator();
			while (i.hasNext()) {
				ForwardedTuple tuple = i.next();
				// time is an absolute nanoTime deadline; exceptions below are logged and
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
