/*
 * Chooses multipoint relays for one local interface from the symmetric neighbours and two-hop
 * tuples seen on it. populate drops neighbours unwilling to relay and discards two-hop entries
 * that are already one-hop neighbours. It then adds always-willing neighbours and those that are
 * the sole path to some two-hop address, and greedily adds the neighbour covering most remaining
 * entries until all are covered. reduceN2 strips covered entries after each pick, and willingness
 * is read from LinkSet. The chosen addresses stay in addresses until the next populate.
 */
package net.tornelio.repository.neighbourhood;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.constants.Values;

public class MprSet {

  private static Logger logger = Logger.getLogger(MprSet.class.toString());

  private CidrAddress ifaceCAddress;

  /**
   * Filled only by populate; it holds plain InetAddress values, so membership checks ignore prefix
   * length.
   */
  private ArrayList<InetAddress> addresses;

  public MprSet(CidrAddress ifaceCAddress) {
    this.ifaceCAddress = ifaceCAddress;
    addresses = new ArrayList<InetAddress>();
  }

  public void populate() {
    logger.finer("Starting populating the MPR set");
    // Cleared first, so a call that returns early leaves the set empty rather than holding the
    // previous choice.
    addresses.clear();
    ArrayList<SymmetricNeighbourTuple> n = SymmetricNeighbourSet.
        getSymmetricNeighbourSet().getTuples(ifaceCAddress);
    ArrayList<TwoHopTuple> n2 = TwoHopSet.getTwoHopSet().getTuples(ifaceCAddress);
    Iterator<SymmetricNeighbourTuple> i = n.iterator();
    while (i.hasNext()) {
      SymmetricNeighbourTuple nTuple = i.next();
      if (willingness(nTuple).equals(Values.WILL_NEVER)) {
        i.remove();
        // What is reached only through a WILL_NEVER neighbour is not to be covered.
        n2.removeIf(t2 -> t2.getNeighbourCAddress().equals(nTuple.getNeighbourCAddress()));
      }
    }
    /* Remove two hop tuples whose two hop address is already a neighbour */
    logger.finer("orgSIZE N2: " + n2.size());
    Iterator<TwoHopTuple> i1 = n2.iterator();
    while (i1.hasNext()) {
      TwoHopTuple t2 = i1.next();
      for (SymmetricNeighbourTuple t1 : n) {
        if (t1.getNeighbourCAddress().equals(t2.getTwoHopCAddress())) {
          i1.remove();
        }
      }
    }
    logger.finer("SIZE N: " + n.size());
    logger.finer("SIZE N2: " + n2.size());
    // With nothing to cover, no relay is chosen, not even a WILL_ALWAYS neighbour.
    if (n2.size() == 0) {
      return;
    }
    /* Add all neighbours with WILL_ALWAYS */
    for (SymmetricNeighbourTuple nTuple : n) {
      if (willingness(nTuple).equals(Values.WILL_ALWAYS)) {
        addresses.add(nTuple.getNeighbourCAddress().getAddress());
        logger.finer("- Added MPR with willingness WILL_ALWAYS");
      }
    }
    // dy counts each neighbour's two-hop tuples before any reduction and serves only as the last
    // tie-breaker below.
    HashMap<CidrAddress, Integer> dy = calculateReachability(n, n2);
    /* Add TwoHopLinks where only one neighbour is the nexthop */
    for (TwoHopTuple n2Tuple : n2) {
      int counter = 0;
      // One two-hop tuple per neighbour through which the two-hop address is reached.
      for (TwoHopTuple other : n2) {
        if (other.getTwoHopCAddress().equals(n2Tuple.getTwoHopCAddress())) {
          counter++;
        }
      }
      // Example: if two-hop X is reached via A and B, counter is 2 and nothing is added; if Y is
      // reached only via C, C is added unless it was already chosen.
      if ((counter == 1)
          && !addresses.contains(n2Tuple.getNeighbourCAddress().getAddress())) {
        addresses.add(n2Tuple.getNeighbourCAddress().getAddress());
        logger.finer("- Added MPR which is the only connection to a two hop link");
      }
    }
    // Before the greedy loop, every two-hop address reachable through a neighbour already chosen
    // is dropped.
    n2 = reduceN2(n2);
    /* continue adding links */
    while (!n2.isEmpty()) {
      HashMap<CidrAddress, Integer> reachability = calculateReachability(n, n2);
      SymmetricNeighbourTuple candidate = null;
      Values candidateWillingness = null;
      for (SymmetricNeighbourTuple nTuple : n) {
        // Candidates must still reach at least one remaining entry; among them a higher
        // willingness byteValue wins, then higher current reachability, then higher dy. Example:
        // with equal willingness, A reaching 3 beats B reaching 2.
        if (reachability.get(nTuple.getNeighbourCAddress()).intValue() > 0) {
          if (candidate == null) {
            candidate = nTuple;
            candidateWillingness = willingness(nTuple);
          } else {
            Values willingness = willingness(nTuple);
            if (willingness.byteValue() > candidateWillingness.byteValue()) {
              candidate = nTuple;
              candidateWillingness = willingness;
            } else if (willingness.byteValue() == candidateWillingness.byteValue()) {
              if (reachability.get(nTuple.getNeighbourCAddress()).intValue() >
                  reachability.get(candidate.getNeighbourCAddress()).intValue()) {
                candidate = nTuple;
              } else if (reachability.
                  get(nTuple.getNeighbourCAddress()).intValue()
                  == reachability.
                  get(candidate.getNeighbourCAddress()).intValue()) {
                if (dy.get(nTuple.getNeighbourCAddress()).intValue() >
                    dy.get(candidate.getNeighbourCAddress()).intValue())
                  candidate = nTuple;
              }
            }
          }
        }
      }
      // Reached only when no neighbour reaches any remaining entry; the loop stops and those
      // entries stay uncovered.
      if (candidate == null) {
        logger.warning("ERROR in MprSet. Candidate NULL");
        break;
      }
      addresses.add(candidate.getNeighbourCAddress().getAddress());
      // The chosen candidate reached at least one remaining entry, so each pass shrinks n2 and the
      // loop ends.
      n2 = reduceN2(n2);
    }
    logger.finer("- The following links were chosen as MPRs:");
    for (InetAddress ia : addresses)
      logger.finer("       " + ia.toString());
  }

  /**
   * Maps each neighbour's address to the number of two-hop tuples reachable through it.
   */
  private HashMap<CidrAddress, Integer> calculateReachability(
      ArrayList<SymmetricNeighbourTuple> n,
      ArrayList<TwoHopTuple> n2) {
    HashMap<CidrAddress, Integer> reachability = new HashMap<CidrAddress, Integer>();
    for (SymmetricNeighbourTuple nTuple : n) {
      int counter = 0;
      for (TwoHopTuple twoHopTuple : n2) {
        if (nTuple.getNeighbourCAddress().equals(twoHopTuple.getNeighbourCAddress())) {
          counter++;
        }
      }
      // Every neighbour gets an entry, zero included, so the lookups in populate always find a
      // value.
      reachability.put(nTuple.getNeighbourCAddress(), counter);
    }
    return (reachability);
  }

  /**
   * Removes all two hop neighbours for which an MPR has been found, through whichever neighbour
   */
  private ArrayList<TwoHopTuple> reduceN2(ArrayList<TwoHopTuple> n2) {
    try {
      ArrayList<CidrAddress> covered = new ArrayList<CidrAddress>();
      // The list is changed in place and also returned; if an exception is caught, it is logged
      // and the partly reduced list is returned.
      for (TwoHopTuple twoHopTuple : n2) {
        if (addresses.contains(twoHopTuple.getNeighbourCAddress().getAddress())) {
          covered.add(twoHopTuple.getTwoHopCAddress());
        }
      }
      Iterator<TwoHopTuple> i = n2.iterator();
      while (i.hasNext()) {
        TwoHopTuple twoHopTuple = i.next();
        if (covered.contains(twoHopTuple.getTwoHopCAddress())) {
          i.remove();
        }
      }
      return (n2);
    } catch (Exception e) {
      logger.warning("ERROR in MprSet: " + e);
    }
    return (n2);
  }

  private Values willingness(SymmetricNeighbourTuple nTuple) {
    // Willingness comes from this interface's link to the neighbour, so the value stored by
    // LinkSet.updateTuple drives every choice in populate.
    return LinkSet.getLinkSet().getWillingness(ifaceCAddress, nTuple.getNeighbourCAddress());
  }

  /**
   * Returns the live list, which the next populate clears and refills.
   */
  public ArrayList<InetAddress> getAddresses() {
    return (addresses);
  }

  public boolean isEmpty() {
    return (addresses.isEmpty());
  }
}
