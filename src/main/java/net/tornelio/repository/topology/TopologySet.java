/*
 * Stores advertised destinations, each paired with the last-hop address that advertised it and an
 * expiry time; RoutingSet reads these to extend routes beyond two hops. update adds or refreshes
 * tuples from one message, purge drops expired ones, and getTuples exposes the live list. The
 * single instance comes from getTopologySet, the only synchronized method.
 */
package net.tornelio.repository.topology;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.data.Tlv;

public final class TopologySet {

  private static Logger logger = Logger.getLogger(TopologySet.class.toString());
  private static TopologySet ref;
  private ArrayList<TopologyTuple> tuples;

  private TopologySet() {
    tuples = new ArrayList<TopologyTuple>();
  }

  public static synchronized TopologySet getTopologySet() {
    if (ref == null) {
      ref = new TopologySet();
    }
    return ref;
  }

  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  /**
   * Pairs every entry of libCAddresses with every advertised address, so 2 by 3 gives 6 pairs. A
   * matching tuple only gets a new expiry and keeps its old ansn, while an unmatched pair gets a
   * new tuple with this ansn. Returns true only if a tuple was created, never for refreshes alone.
   */
  public boolean update(ArrayList<CidrAddress> libCAddresses,
                        ArrayList<InetAddress> addresses, ArrayList<Tlv> tlvs,
                        long validityTime, int ansn) {

    boolean changed = false;
    boolean found = false;
    TopologyTuple tuple;
    for (CidrAddress libCAddress : libCAddresses) {
      for (InetAddress address : addresses) {
        found = false;
        for (Iterator<TopologyTuple> iterator = tuples.iterator(); iterator.hasNext(); ) {
          tuple = iterator.next();
          if (tuple.getDestination().equals(address) &&
              tuple.getLastHop().equals(libCAddress.getAddress())) {
            found = true;
            tuple.setTime(System.nanoTime() + validityTime);
            logger.fine("- TopologySet: Updated tuple: " + tuple);
          }
        }
        if (!found) {
          tuple = new TopologyTuple(address, libCAddress.getAddress(), ansn);
          tuple.setTime(System.nanoTime() + validityTime);
          tuples.add(tuple);
          changed = true;
          logger.fine("- TopologySet: Created tuple: " + tuple);
        }
      }
    }

    return changed;
  }

  public void purge() {
    try {
      for (Iterator<TopologyTuple> i = tuples.iterator(); i.hasNext();) {
        TopologyTuple tuple = i.next();
        if (tuple.getTime() < System.nanoTime()) {
          logger.fine("- TopologySet: Tuple " + tuple + " expired");
          i.remove();
        }
      }
    } catch (Exception e) {
      logger.warning("ERROR in TopologySet.purge(): " + e);
    }
  }

  public ArrayList<TopologyTuple> getTuples() {
    return tuples;
  }
}
