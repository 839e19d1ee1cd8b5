/*
 * Keeps one shared list of neighbour address groups, each with an expiry. populate replaces every
 * stored group that shares an address with the incoming list by one new tuple, and purge drops
 * groups whose time has passed.
 */
package net.tornelio.repository.neighbourhood;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;

public final class NaaSet {

  private static Logger logger = Logger.getLogger(NaaSet.class.toString());

  private static NaaSet ref;

  private ArrayList<NaaTuple> tuples;

  public static synchronized NaaSet getNaaSet() {
    if (ref == null) {
      ref = new NaaSet();
    }
    return (ref);
  }

  @Override
  public Object clone()
      throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  private NaaSet() {
    tuples = new ArrayList<NaaTuple>();
  }

  /**
   * Returns true when at least one older group was removed, not when the new one is added; a new
   * tuple is appended on every call.
   */
  public boolean populate(long intervalTime,
                          ArrayList<CidrAddress> cidrAddresses) {
    boolean change = false;
    try {
      Iterator<NaaTuple> i = tuples.iterator();
      while (i.hasNext()) {
        NaaTuple tuple = i.next();
        boolean found = false;
        for (CidrAddress a1 : tuple.getCAddresses()) {
          for (CidrAddress a2 : cidrAddresses) {
            // One shared address is enough to discard the whole older group.
            if (a1.equals(a2)) {
              found = true;
            }
          }
        }
        if (found) {
          i.remove();
          change = true;
        }
      }
    } catch (Exception e) {
      logger.warning("ERROR in NaaSet: "
          + e);
    }
    // The lifetime is three intervals: with intervalTime 2 s, the tuple expires 6 s from now.
    tuples.add(new NaaTuple(cidrAddresses,
        System.nanoTime()
            + (3L * intervalTime)));
    logger.fine("- NAA set: Added tuple to "
        + cidrAddresses);
    return change;
  }

  /**
   * Removes all the neighbourhood address association tuples that aren't valid
   * anymore.
   */
  public void purge() {
    try {
      Iterator<NaaTuple> i = tuples.iterator();
      while (i.hasNext()) {
        NaaTuple tuple = i.next();
        // Every expired tuple is removed in a single pass.
        if (tuple.getTime() < System.nanoTime()) {
          logger.fine("- NaaSet: Removed tuple to "
              + tuple.getCAddresses());
          i.remove();
        }
      }
    } catch (Exception e) {
      logger.warning("ERROR in NeighbourhoodAddressAssociationTuple.purge(): " + e);
    }
  }

  /**
   * Returns all the neighbourhood address association tuples stored in this
   * class
   *
   * @return the neighbourhood address association tuples stored in this class
   */
  public ArrayList<NaaTuple> getTuples() {
    // Returns the backing list itself, not a copy.
    return tuples;
  }
}
