/*
 * Holds one network address, the gateway it is reached through, the ansn that last set it, and the
 * System.nanoTime value after which AttachedNetworkSet.purge removes it.
 */
package net.tornelio.repository.topology;

import net.tornelio.CidrAddress;

public class AttachedNetworkTuple {

  private CidrAddress networkCAddress;
  private CidrAddress gatewayCAddress;
  /**
   * Overwritten by each matching populate, so it holds the latest ansn, not the highest.
   */
  private int ansn;
  private long time;

  public AttachedNetworkTuple(CidrAddress networkCAddress, CidrAddress gatewayCAddress,
                              int ansn, long time) {
    this.networkCAddress = networkCAddress;
    this.gatewayCAddress = gatewayCAddress;
    this.ansn = ansn;
    this.time = time;
  }

  public CidrAddress getNetworkCAddress() {
    return networkCAddress;
  }

  public CidrAddress getGatewayCAddress() {
    return gatewayCAddress;
  }

  public int getAnsn() {
    return ansn;
  }

  public void setAnsn(int ansn) {
    this.ansn = ansn;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

}
