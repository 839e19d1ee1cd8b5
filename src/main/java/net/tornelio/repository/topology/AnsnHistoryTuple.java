/*
 * Holds one originator's latest accepted ansn and the System.nanoTime value after which
 * AnsnHistorySet drops it.
 */
package net.tornelio.repository.topology;

import java.net.InetAddress;

public class AnsnHistoryTuple {

  private InetAddress originatorAddress;
  /**
   * Package-private, so code in this package can reach ansn and time without the accessors.
   */
  int ansn;
  long time;

  public AnsnHistoryTuple(InetAddress originatorAddress, int ansn,
                          long time) {
    this.originatorAddress = originatorAddress;
    this.ansn = ansn;
    this.time = time;
  }

  public InetAddress getOriginatorAddress() {
    return originatorAddress;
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
