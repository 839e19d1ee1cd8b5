/*
 * Holds one link between a local address and a neighbour address, with three nanosecond deadlines
 * and the neighbour's willingness. getStatus derives LOST, SYMMETRIC or HEARD by comparing symTime
 * and asymTime with the current clock, while time is the expiry that LinkSet.purge checks. The
 * ordering methods let LinkSet's TreeSet hold one tuple per address pair.
 */
package net.tornelio.repository.neighbourhood;

import java.util.Comparator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.constants.Values;

public class LinkTuple implements Comparator<LinkTuple>, Comparable<LinkTuple> {

  private static Logger logger = Logger.getLogger(LinkTuple.class.toString());

  private CidrAddress localCAddress;

  private CidrAddress neighbourCAddress;

  /**
   * Clock reading until which the link counts as SYMMETRIC.
   */
  private long symTime;

  /**
   * Clock reading until which the link counts as heard; it stays zero until LinkSet.updateTuple
   * sets it.
   */
  private long asymTime;

  // A neighbour that has not given its willingness yet counts as WILL_DEFAULT.
  private Values willingness = Values.WILL_DEFAULT;

  /**
   * Expiry deadline; once the clock passes it, LinkSet.purge removes the tuple.
   */
  private long time;

  public LinkTuple(CidrAddress localCAddress,
      CidrAddress neighbourCAddress,
      long symTime,
      long time) {
    this.localCAddress = localCAddress;
    this.neighbourCAddress = neighbourCAddress;
    this.symTime = symTime;
    this.time = time;
  }

  public CidrAddress getNeighbourCAddress() {
    return neighbourCAddress;
  }

  public CidrAddress getLocalCAddress() {
    return localCAddress;
  }

  public long getTime() {
    return time;
  }

  public void setTime(long time) {
    this.time = time;
  }

  public Values getWillingness() {
    return willingness;
  }

  public void setWillingness(Values willingness) {
    this.willingness = willingness;
  }

  public long getSymTime() {
    return symTime;
  }

  public void setSymTime(long symTime) {
    this.symTime = symTime;
  }

  public long getAsymTime() {
    return asymTime;
  }

  public void setAsymTime(long asymTime) {
    this.asymTime = asymTime;
  }

  public Values getStatus() {
    // Each comparison reads the clock again; a deadline exactly equal to a reading can match none
    // of the branches, e.g. symTime equal to the clock, and the method then returns null.
    if ((symTime < System.nanoTime()) && (asymTime < System.nanoTime())) {
      return Values.LOST;
    } else if (symTime > System.nanoTime()) {
      return Values.SYMMETRIC;
    } else if ((symTime < System.nanoTime()) && (asymTime > System.nanoTime())) {
      return Values.HEARD;
    }
    logger.warning("ERROR in LinkTuple: Neither LOST, SYMMETRIC nor ASSYMETRIC");
    return null;
  }

  @Override
  public int compare(LinkTuple l1, LinkTuple l2) {
    // Only the neighbour's prefix length is compared, so a tuple to a /24 orders before one to a
    // /32 (-1), whatever their addresses.
    if (l1.getNeighbourCAddress().getPrefixLength() < l2.getNeighbourCAddress().getPrefixLength()) {
      return -1;
    } else if (l1.getNeighbourCAddress().getPrefixLength() > l2.getNeighbourCAddress().getPrefixLength()) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Orders by prefix length, then by local and neighbour address, so that the LinkSet keeps one
   * tuple per (local, neighbour) pair.
   */
  @Override
  public int compareTo(LinkTuple other) {
    int order = compare(this, other);
    if (order == 0) {
      // Ties fall back to comparing the text "local neighbour" built from the two addresses'
      // string forms.
      order = (localCAddress + " " + neighbourCAddress).compareTo(
          other.getLocalCAddress() + " " + other.getNeighbourCAddress());
    }
    return order;
  }

  /**
   * Overloads rather than overrides Object.equals, so collections do not use it.
   */
  public boolean equals(LinkTuple tuple) {
    // Unlike compareTo, this also compares times and willingness, so two tuples for the same pair
    // can be unequal here yet fill one TreeSet slot.
    if (localCAddress.equals(tuple.getLocalCAddress())
        && neighbourCAddress.equals(tuple.getNeighbourCAddress())
        && symTime == tuple.getSymTime()
        && asymTime == tuple.getAsymTime()
        && willingness.equals(tuple.getWillingness())
        && time == tuple.getTime())
      return true;
    else
      return false;
  }
}
