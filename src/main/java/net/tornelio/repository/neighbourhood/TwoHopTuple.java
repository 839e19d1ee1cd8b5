package net.tornelio.repository.neighbourhood;

import net.tornelio.CidrAddress;

/**
 * Defines a neighbour node, and it's two hop neighbouring node, that is in a symmetrical neighbourhood relation.
 */
public class TwoHopTuple {

	/** The local CidrAddress. */
	private CidrAddress localCAddress;

	/** The neighbor CidrAddress. */
	private CidrAddress neighbourCAddress;

	/** The two hop CidrAddress. */
	private CidrAddress twoHopCAddress;

	/** The time the tuple will remain valid. */
	private long time;

	/**
	 * Creates a new TwoHopTuple object.
	 *
	 * @param localCAddress     the local CidrAddress
	 * @param neighbourCAddress the neighbor CidrAddress
	 * @param twoHopCAddress    the two hop CidrAddress
	 * @param time              the time the tuple will remain valid
	 */
	public TwoHopTuple(CidrAddress localCAddress, CidrAddress neighbourCAddress, CidrAddress twoHopCAddress,
					   long time) {
		this.localCAddress = localCAddress;
		this.neighbourCAddress = neighbourCAddress;
		this.twoHopCAddress = twoHopCAddress;
		// Absolute nanoTime deadline, compared against System.nanoTime by TwoHopSet.purge.
		this.time = time;
	}

	/**
	 * Gets the local CidrAddress.
	 *
	 * @return the localCAddress
	 */
	public CidrAddress getLocalCAddress() {
		return localCAddress;
	}

	/**
	 * Gets the neighbor CidrAddress.
	 *
	 * @return the neighbourCAddress
	 */
	public CidrAddress getNeighbourCAddress() {
		return neighbourCAddress;
	}

	/**
	 * Gets the two hop CidrAddress.
	 *
	 * @return the two hop CidrAddress
	 */
	public CidrAddress getTwoHopCAddress() {
		return twoHopCAddress;
	}

	/**
	 * Gets the tuple validity time.
	 *
	 * @return the tuple validity time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Sets the tuple validity time.
	 *
	 * @param time the new tuple validity time
	 */
	public void setTime(long time) {
		// Only the deadline is mutable; the three addresses are fixed at construction.
		this.time = time;
	}

}
