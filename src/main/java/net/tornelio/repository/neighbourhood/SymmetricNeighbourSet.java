package net.tornelio.repository.neighbourhood;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.Tlv;

/**
 * Contains nodes that are in a symmetrical neighbourhood relation.
 */
public class SymmetricNeighbourSet {

	/** Log output. */
	private static Logger logger = Logger.getLogger(SymmetricNeighbourSet.class.toString());

	/** The unique reference to the one and only SymmetricNeighbourSet. */
	private static SymmetricNeighbourSet ref;

	/** The tuples. */
	private ArrayList<SymmetricNeighbourTuple> tuples = new ArrayList<>();

	/**
	 * Gets the reference.
	 *
	 * @return one and only SymmetricNeighbourSet
	 */
	public static synchronized SymmetricNeighbourSet getSymmetricNeighbourSet() {
		// Created lazily on first call; the method is synchronized so two threads can never build
		// two separate sets.
		if (ref == null) {
			ref = new SymmetricNeighbourSet();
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
		// Cloning would give a second set whose tuples diverge from the one every caller shares.
		throw new CloneNotSupportedException();
	}

	/**
	 * Populates the SymmetricNeighbourSet based on the information received in a HELLO message and the information
	 * already present in the repository.
	 *
	 * @param receivingCAddress the CidrAddress of the receiving interface
	 * @param libCAddresses     the CidrAddresses of the sender's interfaces, from the first address block
	 * @param cidrAddresses     the CidrAddresses of the HELLO's link address block
	 * @param tlvs              the TLVs of that address block
	 * @param validityTime      the calculated validity time
	 */
	public void populate(CidrAddress receivingCAddress, ArrayList<CidrAddress> libCAddresses,
						 ArrayList<CidrAddress> cidrAddresses, ArrayList<Tlv> tlvs, long validityTime) {

		// Only the block's address equal to the receiving interface is acted on; every other
		// address in the block is ignored.
		for (CidrAddress cidrAddress : cidrAddresses) {
			if (cidrAddress.equals(receivingCAddress)) {
				for (Tlv tlv : tlvs) {
					// Only the first byte of a LINK_STATUS value is read, so an empty value array
					// would throw here.
					if (tlv.getType().equals(TlvTypes.LINK_STATUS)) {
						if (tlv.getValue()[0] == Values.SYMMETRIC.byteValue()
								|| tlv.getValue()[0] == Values.HEARD.byteValue()) {
							// One tuple is kept per (receiving interface, sender's address) pair,
							// so each of the sender's interface addresses gets its own entry.
							for (CidrAddress libAddress : libCAddresses) {
								SymmetricNeighbourTuple tuple =
										getTuple(receivingCAddress, libAddress);
								if (tuple != null) {
									// Refreshing a known pair moves symTime to now plus
									// validityTime, and keeps the tuple itself 6 s longer than the
									// symmetric state.
									tuple.setSymTime(System.nanoTime() + validityTime);
									tuple.setTime(tuple.getSymTime() + (Values.L_HOLD_TIME.byteValue() * 1000000000L));
								} else {
									// As in the refresh branch, the tuple lasts 6 s longer than
									// the symmetric state.
									long symTime = System.nanoTime() + validityTime;
									SymmetricNeighbourTuple newTuple =
											new SymmetricNeighbourTuple(receivingCAddress, libAddress, symTime,
													symTime + (Values.L_HOLD_TIME.byteValue() * 1000000000L));
									tuples.add(newTuple);
								}
							}
						} else if (tlv.getValue()[0] == Values.LOST.byteValue()) {
							for (CidrAddress libAddress : libCAddresses) {
								SymmetricNeighbourTuple tuple =
										getTuple(receivingCAddress, libAddress);
								if (tuple != null) {
									// Setting symTime 1 s in the past makes getStatus report LOST
									// at once.
									tuple.setSymTime(System.nanoTime() - 1000000000L);
									// The tuple lingers at most 6 s more, but an earlier expiry is
									// never pushed later.
									tuple.setTime(Math.min(tuple.getTime(),
											System.nanoTime() + (Values.L_HOLD_TIME.byteValue() * 1000000000L)));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Gets a SymmetricNeighbourTuple.
	 *
	 * @param from the receiving CidrAddress
	 * @param to   the originator CidrAddress
	 * @return null or found SymmetricNeighbourTuple
	 */
	private SymmetricNeighbourTuple getTuple(CidrAddress from, CidrAddress to) {
		// Linear scan; at most one tuple should match because populate only adds when no match
		// exists.
		for (SymmetricNeighbourTuple tuple : tuples) {
			if (tuple.getLocalCAddress().equals(from) && tuple.getNeighbourCAddress().equals(to)) {
				return tuple;
			}
		}
		return null;
	}

	/**
	 * Gets all SymmetricNeighbourTuples in the SymmetricNeighbourSet that contain the supplied CidrAddress.
	 *
	 * @param from the CidrAddress to match
	 * @return an ArrayList containing zero to many SymmetricNeighbourTuples
	 */
	public ArrayList<SymmetricNeighbourTuple> getTuples(CidrAddress from) {
		// Returns a new list, so callers may change it without touching the set, though the tuples
		// are shared.
		ArrayList<SymmetricNeighbourTuple> returnTuples = new ArrayList<>();
		for (SymmetricNeighbourTuple tuple : tuples) {
			if (tuple.getLocalCAddress().equals(from)) {
				returnTuples.add(tuple);
			}
		}
		return returnTuples;
	}

	/**
	 * Purges outdated SymmetricNeighbourTuples.
	 *
	 * @return true if the set has changed
	 */
	public synchronized boolean purge() {
		boolean hasChanged = false;
		try {
			Iterator<SymmetricNeighbourTuple> i = tuples.iterator();
			while (i.hasNext()) {
				SymmetricNeighbourTuple tuple = i.next();
				logger.finer("NANOTIME: " + System.nanoTime());
				logger.finer("tupletim: " + tuple.getTime());
				// Expiry compares against a fresh nanoTime per tuple; a tuple whose time equals
				// now survives this pass.
				if (tuple.getTime() < System.nanoTime()) {
					logger.fine("- SymmetricNeighbourSet: Tuple from " + tuple.getLocalCAddress() +
							" to " + tuple.getNeighbourCAddress() + " expired");
					i.remove();
					hasChanged = true;
				}
			}
		} catch (Exception e) {
			logger.warning("ERROR in SymmetricNeighbourSet.purge(): " + e);
		}
		return hasChanged;
	}

}
