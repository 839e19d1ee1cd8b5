package net.tornelio.repository.neighbourhood;

import java.util.ArrayList;

import net.tornelio.CidrAddress;

/**
 * Stores information about a certain neighbourhood address association tuple
 * stored in a neighbourhood address association set.
 */
public class NaaTuple {

  /** An array of all the CIDR addresses of the neighbour */
  private ArrayList<CidrAddress> neighbourCAddresses;

  /** The time when this tuple expires */
  private long time;

  /**
   * The constructor for this class.
   *
   * @param neighbourCAddresses An array of all the CIDR addresses of the
   *                            neighbour
   * @param time                The time when this tuple expires
   */
  public NaaTuple(ArrayList<CidrAddress> neighbourCAddresses, long time) {
    this.neighbourCAddresses = neighbourCAddresses;
    this.time = time;
  }

  /**
   * Returns an array of all the CIDR addresses of the neighbour that this
   * neighbourhood address association tuple has information of
   *
   * @return an array of all the CIDR addresses of the neighbour that this
   * neighbourhood address association tuple has information of
   */
  public ArrayList<CidrAddress> getCAddresses() {
    return neighbourCAddresses;
  }

  /**
   * Returns the time when this tuple expires
   *
   * @return the time when this tuple expires
   */
  public long getTime() {
    return time;
  }
}
