/*
 * Holds one topology entry: a destination, the last hop that advertised it, the ansn at creation
 * and an expiry time.
 */
package net.tornelio.repository.topology;

import java.net.InetAddress;

public class TopologyTuple {

  private InetAddress destination;
  private InetAddress lastHop;
  private int ansn;
  /**
   * The constructor leaves it at 0, which purge treats as expired, so TopologySet.update sets it
   * right after construction.
   */
  private long time;

  public TopologyTuple(InetAddress destination, InetAddress lastHop, int ansn) {
    this.destination = destination;
    this.lastHop = lastHop;
    this.ansn = ansn;
  }

  public InetAddress getDestination() {
    return destination;
  }

  public InetAddress getLastHop() {
    return lastHop;
  }

  public int getAnsn() {
    return ansn;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public String toString() {
    return destination + " <- " + lastHop;
  }
}
