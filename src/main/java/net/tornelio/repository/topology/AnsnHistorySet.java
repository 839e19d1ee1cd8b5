/*
 * Records, per originator address, the highest ansn accepted so far and an expiry time, and
 * populate rejects a lower ansn than the one stored. The shared instance comes from
 * getAnsnHistorySet. populate refreshes or adds tuples, and the purge methods drop tuples whose
 * expiry has passed. Only the getter is synchronized.
 */
package net.tornelio.repository.topology;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class AnsnHistorySet {

  private static Logger logger = Logger.getLogger(AnsnHistorySet.class.toString());
  private ArrayList<AnsnHistoryTuple> tuples;
  private static AnsnHistorySet ref;

  public static synchronized AnsnHistorySet getAnsnHistorySet() {
    if (ref == null) {
      ref = new AnsnHistorySet();
    }
    return ref;
  }

  public AnsnHistorySet() {
    tuples = new ArrayList<AnsnHistoryTuple>();
  }

  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * Returns false and leaves the tuple unchanged when the stored ansn is greater (stored 7,
   * incoming 5). An equal or larger value (7 or 8) is stored, with expiry set to now plus
   * validityTime, which is therefore in nanoseconds. An unknown originator gets a new tuple, and
   * the method returns true.
   */
  public boolean populate(InetAddress originatorAddress, int ansn, long validityTime) {
    boolean found = false;
    AnsnHistoryTuple tuple;
    // The loop stops after the first matching originator, so at most one tuple per address is
    // touched.
    for (Iterator<AnsnHistoryTuple> i = tuples.iterator(); i.hasNext() && !found;) {
      tuple = i.next();
      if (tuple.getOriginatorAddress().equals(originatorAddress)) {
        found = true;
        if (tuple.getAnsn() > ansn) {
          return false;
        }
        tuple.setTime(System.nanoTime() + validityTime);
        tuple.setAnsn(ansn);
      }
    }
    if (!found) {
      tuples.add(new AnsnHistoryTuple(originatorAddress, ansn,
                                      System.nanoTime() + validityTime));
    }
    return true;
  }

  public void purgeTime() {
    try {

      AnsnHistoryTuple tuple;
      for (Iterator<AnsnHistoryTuple> i = tuples.iterator(); i.hasNext();) {
        tuple = i.next();
        if (tuple.getTime() < System.nanoTime()) {
          logger.fine("- AnsnHistorySet: Tuple to "
                      + tuple.getOriginatorAddress()
                      + " expired");
          i.remove();
        }
      }

    } catch (Exception e) {
      logger.warning("ERROR in AnsnHistorySet.purge(): " + e);
    }

  }

  /**
   * Removes tuples by the same expiry test as purgeTime; ansn values are not compared here.
   */
  public void purgeAnsn() {
    try {

      AnsnHistoryTuple tuple;
      for (Iterator<AnsnHistoryTuple> i = tuples.iterator(); i.hasNext();) {
        tuple = i.next();
        if (tuple.getTime() < System.nanoTime()) {
          logger.fine("- AnsnHistorySet: Tuple to "
                      + tuple.getOriginatorAddress()
                      + " expired");
          i.remove();
        }
      }

    } catch (Exception e) {
      logger.warning("ERROR in AnsnHistorySet.purge(): " + e);
    }

  }
}
