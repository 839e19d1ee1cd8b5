package net.tornelio.repository.neighbourhood;

import net.tornelio.CidrAddress;

/**
 * Stores information about a certain MPR Selector Tuple.
 */
public class MprSelectorTuple {

  /** The CIDR address of the MPR Selector */
  private CidrAddress cidrAddress;

  /** The time when this link expires */
  private long time;

  /**
   * The constructor for this class
   *
   * @param cidrAddress  CIDR address of the MPR Selector
   * @param time         time when this link expires
   */
  public MprSelectorTuple(CidrAddress cidrAddress, long time) {
    this.cidrAddress = cidrAddress;
    this.time = time;
  }

  /**
   * Returns the CIDR address of the MPR Selector
   *
   * @return the CIDR address of the MPR Selector
   */
  public CidrAddress getCAddress() {
    return cidrAddress;
  }

  /**
   * Returns the time when this link expires
   *
   * @return the time when this link expires
   */
  public long getTime() {
    return time;
  }

  /**
   * Sets the time when this link expires
   *
   * @param time the time when this link expires
   */
  public void setTime(long time) {
    this.time = time;
  }
}
