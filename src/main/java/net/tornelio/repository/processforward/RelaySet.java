package net.tornelio.repository.processforward;

import java.net.InetAddress;
import java.util.ArrayList;

/**
 * Contains the addresses of the interfaces that must forward a message.
 */
public class RelaySet {

	/** The unique reference to the one and only RelaySet. */
	private static RelaySet ref;

	/** The tuples. */
	private ArrayList<InetAddress> tuples = new ArrayList<>();

	/**
	 * Private empty constructor for singleton pattern
	 */
	private RelaySet() {
		// Do nothing
	}

	/**
	 * Gets the singleton RelaySet.
	 *
	 * @return the RelaySet
	 */
	public static synchronized RelaySet getRelaySet() {
		// Lazily created under the class lock so only one instance exists.
		if (ref == null) {
			ref = new RelaySet();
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
	 * Checks if the RelaySet contains the Address.
	 *
	 * @param address the address
	 * @return true, if the RelaySet contains the Address
	 */
	public boolean contains(InetAddress address) {
		// Uses InetAddress.equals, so addresses match by value rather than by object.
		return tuples.contains(address);
	}

	/**
	 * Clears the RelaySet.
	 */
	public void clear() {
		// Entries have no expiry; a clear is the only way they are ever removed.
		tuples.clear();
	}

	/**
	 * Adds a new InetAddress to the RelaySet.
	 *
	 * @param address the address
	 */
	public void add(InetAddress address) {
		// No duplicate check; the same address can be added twice.
		tuples.add(address);
	}

}
