package net.tornelio.repository.neighbourhood;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.Tlv;

/**
 * Contains nodes that are in a symmetric two hop neighbourhood relation.
 */
public final class TwoHopSet {

	/** Log output. */
	private static Logger logger = Logger.getLogger(TwoHopSet.class.toString());

	/** The unique reference to the one and only TwoHopSet. */
	private static TwoHopSet ref;

	/** The tuples. */
	private ArrayList<TwoHopTuple> tuples = new ArrayList<>();

	/** Private constructor for singleton pattern */
	private TwoHopSet() {
		// Do nothing
	}

	/**
	 * Gets the reference.
	 *
	 * @return one and only TwoHopSet
	 */
	public static synchronized TwoHopSet getTwoHopSet() {
		// Lazily created under the class lock so only one instance ever exists.
		if (ref == null) {
			ref = new TwoHopSet();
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
	 * Populates the TwoHopSet based on the information received in a HELLO message and the information already present
	 * in the repository.
	 *
	 * @param receivingCAddress the CidrAddress of the receiving interface
	 * @param sendingCAddress   the address the HELLO message was sent from
	 * @param validityTime      the time in nanoseconds the information is valid
	 * @param cidrAddresses     the CidrAddresses of the HELLO's link address block
	 * @param tlvs              the TLVs of that address block
	 * @return true if the set has changed
	 */
	public boolean populate(CidrAddress receivingCAddress, CidrAddress sendingCAddress, long validityTime,
							ArrayList<CidrAddress> cidrAddresses, ArrayList<Tlv> tlvs) {
		boolean hasChanged = false;

		// HELLO contents are used only when a symmetric link to the sender already exists on the
		// receiving address.
		if (LinkSet.getLinkSet().contains(receivingCAddress, sendingCAddress, Values.SYMMETRIC)) {
			for (Tlv tlv : tlvs) {
				// Only a first value byte of SYMMETRIC counts; HEARD or LOST addresses add nothing
				// here.
				if ((tlv.getType() == TlvTypes.LINK_STATUS) && (tlv.getValue()[0] == Values.SYMMETRIC.byteValue())) {
					// Every address the TLV covers is visited: all of them for a TLV with no index.
					for (int j = 0; j < cidrAddresses.size(); j++) {
						// The receiving address itself is skipped so a node never lists itself as
						// its own two hop neighbour.
						if (tlv.isValidForAddress(j) && !cidrAddresses.get(j).equals(receivingCAddress)) {
							TwoHopTuple t = getTuple(receivingCAddress, sendingCAddress, cidrAddresses.get(j));
							if (t == null) {
								t = new TwoHopTuple(receivingCAddress, sendingCAddress, cidrAddresses.get(j),
										System.nanoTime() + validityTime);
								tuples.add(t);
								hasChanged = true;
								logger.fine("- TwoHopSet: Added tuple to " + t.getTwoHopCAddress());
							} else {
								// A refresh only extends the expiry and does not set hasChanged,
								// so callers see change only on additions.
								t.setTime(System.nanoTime() + validityTime);
								logger.fine("- TwoHopSet: Updated tuple to " + t.getTwoHopCAddress());
							}
						}
					}
				}
			}
		}

		return hasChanged;
	}

	/**
	 * Gets the TwoHopTuples created for the indicated cidr address.
	 *
	 * @param cidrBlock the interface CidrAddress
	 * @return the TwoHopTuples
	 */
	public ArrayList<TwoHopTuple> getTuples(CidrAddress cidrBlock) {
		// Filters by local address only; the returned list is new but holds the live tuples.
		ArrayList<TwoHopTuple> foundTuples = new ArrayList<>();
		for (TwoHopTuple twoHopTuple : tuples) {
			if (twoHopTuple.getLocalCAddress().equals(cidrBlock)) {
				foundTuples.add(twoHopTuple);
			}
		}
		return foundTuples;
	}

	/**
	 * Gets the tuple.
	 *
	 * @param localCAddress     the local CidrAddress
	 * @param neighbourCAddress the neighbour CidrAddress
	 * @param twoHopCAddress    the two hop CidrAddress
	 * @return the tuple
	 */
	private TwoHopTuple getTuple(CidrAddress localCAddress, CidrAddress neighbourCAddress, CidrAddress twoHopCAddress) {
		for (TwoHopTuple twoHopTuple : tuples) {
			if (twoHopTuple.getLocalCAddress().equals(localCAddress)
					&& twoHopTuple.getNeighbourCAddress().equals(neighbourCAddress)
					&& twoHopTuple.getTwoHopCAddress().equals(twoHopCAddress)) {
				return twoHopTuple;
			}
		}
		return null;
	}

	/**
	 * Purges outdated TwoHopTuples.
	 *
	 * @return true if the set has changed
	 */
	public boolean purge() {
		boolean hasChanged = false;
		try {
			Iterator<TwoHopTuple> i = tuples.iterator();
			while (i.hasNext()) {
				TwoHopTuple tuple = i.next();
				// Expiry is strict: a tuple whose time equals now survives this pass.
				if (tuple.getTime() < System.nanoTime()) {
					logger.fine("- TwoHopSet: Removed tuple to " + tuple.getNeighbourCAddress());
					i.remove();
					hasChanged = true;
				}
			}
		} catch (Exception e) {
			logger.warning("ERROR in purgeLinkSet: " + e);
		}
		return hasChanged;
	}

	/**
	 * Gets the tuples.
	 *
	 * @return the tuples
	 */
	public ArrayList<TwoHopTuple> getTuples() {
		// Returns the internal list itself; changes made by the caller alter the set.
		return tuples;
	}

}
