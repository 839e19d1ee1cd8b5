/*
 * Holds one computed route: destination, next hop, hop count and the local address it leaves from.
 */
package net.tornelio.repository.topology;

import java.net.InetAddress;

public class RoutingTuple {

  private InetAddress destination;
  private InetAddress next;
  private int distance;
  private InetAddress localIfaceAddr;

  public RoutingTuple(InetAddress destination, InetAddress next, int distance,
                      InetAddress localIfaceAddr) {
    this.destination = destination;
    this.next = next;
    this.distance = distance;
    this.localIfaceAddr = localIfaceAddr;
  }

  public InetAddress getDestination() {
    return destination;
  }

  public InetAddress getNext() {
    return next;
  }

  public int getDistance() {
    return distance;
  }

  public InetAddress getLocalIfaceAddr() {
    return localIfaceAddr;
  }

  /**
   * Builds route command text from destination, next hop and distance. The interface field is a
   * fixed string, not taken from localIfaceAddr.
   */
  public String toString() {
    return "ADD " + destination.getHostAddress() + " " +
        next.getHostAddress() + " METRIC " + distance + " IF 0x33";
  }
}
