/*
 * Keeps one process-wide set of link tuples, each pairing a local interface address with a
 * neighbour address plus timing values that decide the link's status. addTuple creates a tuple for
 * a newly seen pair, and updateTuple then refreshes its times and willingness from a received
 * message's addresses and LINK_STATUS TLVs. purge drops tuples whose expiry time has passed. The
 * query methods filter by local address, status or pair, and MprSet reads willingness from here.
 * Every method except getTuples() locks on the single instance.
 */
package net.tornelio.repository.neighbourhood;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.Tlv;

public final class LinkSet {

	private static Logger logger = Logger.getLogger(LinkSet.class.toString());

	/**
	 * Created lazily by getLinkSet and never replaced afterwards.
	 */
	private static LinkSet ref;

	/**
	 * Ordered by LinkTuple.compareTo, so two tuples with the same local and neighbour address
	 * cannot both be held; no setter changes those addresses, so the order stays valid while times
	 * are updated.
	 */
	private TreeSet<LinkTuple> tuples;

	private LinkSet() {
		tuples = new TreeSet<LinkTuple>();
	}

	public static synchronized LinkSet getLinkSet() {
		if (ref == null) {
			ref = new LinkSet();
		}
		return (ref);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public synchronized boolean purge() {
		boolean hasChanged = false;
		try {
			Iterator<LinkTuple> i = tuples.iterator();
			while (i.hasNext()) {
				LinkTuple link = i.next();
				// Expiry uses only the tuple's time field, so a link whose status is LOST but
				// whose time is still ahead is kept.
				if (link.getTime() < System.nanoTime()) {
					logger.fine("- LinkSet: Tuple to "
							+ link.getNeighbourCAddress() + " expired");
					i.remove();
					hasChanged = true;
				}
			}
			return hasChanged;
		} catch (Exception e) {
			logger.warning("ERROR in purgeLinkSet: " + e);
			return hasChanged;
		}
	}

	public synchronized boolean addTuple(CidrAddress receivingCAddress, CidrAddress sourceCAddress, long validityTime) {
		LinkTuple linkTuple = null;
		// The lookup matches the local/neighbour pair with equals by scanning, not through the
		// TreeSet order.
		for (LinkTuple lt : tuples) {
			if (lt.getLocalCAddress().equals(receivingCAddress)
					&& lt.getNeighbourCAddress().equals(sourceCAddress)) {
				linkTuple = lt;
				break;
			}
		}
		if (linkTuple == null) {
			// The symmetric time starts one second in the past, so a new tuple is not reported as
			// SYMMETRIC until updateTuple extends it.
			long symTime = System.nanoTime()
					- 1000000000L;
			// validityTime is a span in nanoseconds added to the clock, e.g. 6_000_000_000 for six
			// seconds.
			long time = System.nanoTime() + validityTime;
			linkTuple = new LinkTuple(receivingCAddress, sourceCAddress,
					symTime, time);
			tuples.add(linkTuple);
			logger.fine("- LinkSet: Added tuple from "
					+ receivingCAddress + " to "
					+ sourceCAddress + " ("
					+ linkTuple.getStatus() + ")");
			// Returns true only when a new pair was added; an existing tuple is left unchanged for
			// updateTuple to refresh.
			return (true);
		} else {
			return (false);
		}
	}

	public synchronized void updateTuple(CidrAddress receivingCAddress,
	                                     CidrAddress sourceCAddress,
			                             long validityTime,
			                             long intervalTime,
			                             Values willingness,
			                             ArrayList<CidrAddress> cidrAddresses,
			                             ArrayList<Tlv> tlvs) {
		LinkTuple linkTuple = null;
		for (LinkTuple lt : tuples) {
			if (lt.getLocalCAddress().equals(receivingCAddress)
					&& lt.getNeighbourCAddress().equals(sourceCAddress)) {
				linkTuple = lt;
				break;
			}
		}
		// updateTuple never creates a tuple, so addTuple must have run for this pair first;
		// otherwise the call only logs and returns.
		if (linkTuple == null) {
			logger.warning("- LinkSet: No tuple to " + sourceCAddress
					+ " to update");
			return;
		}
		// Only positions in the message's address list that name the receiving address matter;
		// several matching positions are handled in order, and a later one can overwrite times set
		// by an earlier one.
		for (int i = 0; i < cidrAddresses.size(); i++) {
			if (cidrAddresses.get(i).equals(receivingCAddress)) {
				boolean lostFlag = false;
				boolean symmetricOrAsymmetricFlag = false;
				for (Tlv tlv : tlvs) {
					// Only TLVs that cover this address position are considered.
					if (tlv.isValidForAddress(i)) {
						if (tlv.getType() == TlvTypes.LINK_STATUS
								&& tlv.getValue() != null
								&& tlv.getValue().length > 0) {
							if (tlv.getValue()[0] == Values.LOST.byteValue()) {
								lostFlag = true;
							} else if ((tlv.getValue()[0] == Values.SYMMETRIC
									.byteValue())
									|| (tlv.getValue()[0] == Values.HEARD
											.byteValue())) {
								symmetricOrAsymmetricFlag = true;
							}
						}
					}
				}
				// LOST takes precedence: if any covering TLV says LOST, the link is made
				// non-symmetric even when another TLV says SYMMETRIC or HEARD.
				if (lostFlag) {
					linkTuple.setSymTime(System.nanoTime()
							- 1000000000L);
				} else if (symmetricOrAsymmetricFlag) {
					// Example with validityTime 6 s and intervalTime 2 s: symTime becomes now+6 s
					// and time now+8 s; the max below then keeps now+8 s over asymTime now+6 s.
					long lSymTime = System.nanoTime() + validityTime;
					linkTuple.setSymTime(lSymTime);
					linkTuple.setTime(lSymTime + intervalTime);
				}
			}
		}
		// Every update refreshes asymTime, whatever the TLVs said, so getStatus will not report
		// LOST before now+validityTime.
		long lAsymTime = System.nanoTime() + validityTime;
		linkTuple.setAsymTime(lAsymTime);
		// Time is at least the new asymTime; a time extended above is kept.
		linkTuple.setTime(linkTuple.getTime() < lAsymTime ? lAsymTime
				: linkTuple.getTime());
		linkTuple.setWillingness(willingness);

		logger.fine("- LinkSet: Updated tuple to " + sourceCAddress
				+ " (" + linkTuple.getStatus() + ")");
	}

	/**
	 * Returns a new list of every tuple whose local address equals the given block, whatever its
	 * status.
	 */
	public synchronized ArrayList<LinkTuple> getTuples(CidrAddress cidrBlock) {
		ArrayList<LinkTuple> lts = new ArrayList<LinkTuple>();
		for (LinkTuple linkTuple : tuples) {
			if (linkTuple.getLocalCAddress().equals(cidrBlock)) {
				lts.add(linkTuple);
			}
		}
		return (lts);
	}

	/**
	 * getStatus() can return null, which makes equals() throw here.
	 */
	public synchronized ArrayList<LinkTuple> getTuples(Values v) {
		ArrayList<LinkTuple> lts = new ArrayList<LinkTuple>();
		for (LinkTuple linkTuple : tuples) {
			if (linkTuple.getStatus().equals(v)) {
				lts.add(linkTuple);
			}
		}
		return (lts);
	}

	/**
	 * Returns the willingness of the neighbour's link on this local address, or WILL_DEFAULT when
	 * no tuple matches.
	 */
	public synchronized Values getWillingness(CidrAddress from, CidrAddress to) {
		for (LinkTuple tuple : tuples) {
			if (tuple.getLocalCAddress().equals(from)
					&& tuple.getNeighbourCAddress().equals(to)) {
				return (tuple.getWillingness());
			}
		}
		return Values.WILL_DEFAULT;
	}

	/**
	 * True when any link, of any status, exists on the given local address.
	 */
	public synchronized boolean contains(CidrAddress from) {
		for (LinkTuple linkTuple : tuples) {
			if (linkTuple.getLocalCAddress().equals(from)) {
				return (true);
			}
		}
		return (false);
	}

	public synchronized boolean contains(CidrAddress from, CidrAddress to,
			Values status) {
		// The status is worked out at the moment of the call, so the same tuple can match
		// different statuses over time.
		for (LinkTuple linkTuple : tuples) {
			if (linkTuple.getLocalCAddress().equals(from)
					&& linkTuple.getNeighbourCAddress().equals(to)
					&& linkTuple.getStatus().equals(status)) {
				return (true);
			}
		}
		return (false);
	}

	/**
	 * Returns the backing TreeSet itself, not a copy, so removals through it change this LinkSet.
	 */
	public TreeSet<LinkTuple> getTuples() {
		return tuples;
	}
}
