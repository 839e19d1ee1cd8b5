package net.tornelio.repository.neighbourhood;

import net.tornelio.CidrAddress;
import net.tornelio.constants.Values;

/**
 * Defines a (neighbour) node, and its neighbouring node, that may be in a symmetrical neighbourhood relation.
 */
public class SymmetricNeighbourTuple {

	/** The local CidrAddress. */
	private CidrAddress localCAddress;

	/** The neighbour CidrAddress. */
	private CidrAddress neighbourCAddress;

	/** The validity time of the symmetrical state between the nodes. */
	private long symTime;

	/** The validity time of the tuple. */
	private long time;

	/**
	 * Creates a new SymmetricNeighbourTuple object.
	 *
	 * @param localCAddress    the local CidrAddress
	 * @param neighbourCAddres the CidrAddress of its neighbour
	 * @param symTime          the validity time of the symmetrical state between the nodes
	 * @param time             the validity time of the tuple
	 */
	public SymmetricNeighbourTuple(CidrAddress localCAddress, CidrAddress neighbourCAddres, long symTime, long time) {
		this.localCAddress = localCAddress;
		this.neighbourCAddress = neighbourCAddres;
		this.symTime = symTime;
		this.time = time;
	}

	/**
	 * Gets the local CidrAddress.
	 *
	 * @return the local CidrAddress
	 */
	public CidrAddress getLocalCAddress() {
		return localCAddress;
	}

	/**
	 * Gets the neighbor CidrAddress.
	 *
	 * @return the neighbor CidrAddress
	 */
	public CidrAddress getNeighbourCAddress() {
		return neighbourCAddress;
	}

	/**
	 * Gets the symmetric neighbor validity time.
	 *
	 * @return the symmetric neighbor validity time
	 */
	public long getSymTime() {
		return symTime;
	}

	/**
	 * Sets the symmetric neighbor validity time.
	 *
	 * @param symTime the new symmetric neighbor validity time
	 */
	public void setSymTime(long symTime) {
		this.symTime = symTime;
	}

	/**
	 * Gets the time.
	 *
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * Sets the time.
	 *
	 * @param time the new time
	 */
	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * Returns the Link status as Values.SYMMETRIC or Values.LOST.
	 *
	 * @return the Link status
	 */
	public Values getStatus() {
		// symTime is an absolute nanoTime deadline; equality with now already counts as LOST.
		if (symTime > System.nanoTime()) {
			return Values.SYMMETRIC;
		} else {
			return Values.LOST;
		}
	}

}
