/*
 * Computes routes from the neighbourhood and topology repositories and, on one platform, installs
 * them through native code from tornelio_rt. calculate rebuilds the tuples in four steps:
 * symmetric links give one-hop routes, and other addresses of multi-address neighbours reuse those
 * routes. Two-hop tuples then give distance 2, and topology tuples extend routes one hop per
 * round. deleteTuple removes a destination from the list and from the kernel table; only
 * getRoutingSet is synchronized.
 */
package net.tornelio.repository.topology;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Logger;

import net.tornelio.CidrAddress;
import net.tornelio.Interface;
import net.tornelio.Node;
import net.tornelio.constants.Values;
import net.tornelio.repository.neighbourhood.LinkSet;
import net.tornelio.repository.neighbourhood.LinkTuple;
import net.tornelio.repository.neighbourhood.NaaSet;
import net.tornelio.repository.neighbourhood.NaaTuple;
import net.tornelio.repository.neighbourhood.TwoHopSet;
import net.tornelio.repository.neighbourhood.TwoHopTuple;

public final class RoutingSet {

  private static Logger logger = Logger.getLogger(RoutingSet.class.toString());
  private static RoutingSet ref;
  private ArrayList<RoutingTuple> tuples;

  static {
    // If the library cannot be loaded, class initialisation throws UnsatisfiedLinkError before any
    // instance exists.
    System.loadLibrary("tornelio_rt");
  }

  private native void CreateEntry(String destination, String netmask, 
            String next, String localIfaceAddr, int distance);

  private native void DeleteEntry(String destination);

  public static synchronized RoutingSet getRoutingSet() {
    if (ref == null) {
      ref = new RoutingSet();
    }
    return ref;
  }

  private RoutingSet() {
    tuples = new ArrayList<RoutingTuple>();
  }

  public Object clone() throws CloneNotSupportedException {
    throw new CloneNotSupportedException();
  }

  public void calculate() {
    logger.finer("Calcualting routing set");
    // Clearing the list does not call DeleteEntry, so kernel entries made by earlier runs stay in
    // place.
    tuples.clear();

    // 1st step - symmetric one-hop neighbours
    ArrayList<LinkTuple> linkTuples = LinkSet.getLinkSet().getTuples(Values.SYMMETRIC);
    for (LinkTuple linkTuple : linkTuples) {
      // A one-hop route has the neighbour address as both destination and next hop, and leaves
      // from the local address of that link.
      tuples.add(new RoutingTuple(linkTuple.getNeighbourCAddress().getAddress(),
                                  linkTuple.getNeighbourCAddress().getAddress(),
                                  1,
                                  linkTuple.getLocalCAddress().getAddress()));
    }

    // 2nd step - further addresses of neighbours with several addresses
    ArrayList<NaaTuple> naaTuples = NaaSet.getNaaSet().getTuples();
    for (NaaTuple naaTuple : naaTuples) {
      if (naaTuple.getCAddresses().size() > 1) {

        for (CidrAddress cAddress1 : naaTuple.getCAddresses()) {
          for (CidrAddress cAddress2 : naaTuple.getCAddresses()) {

            // Copies the next hop, distance and interface of an already routed address to each
            // unrouted address of the same neighbour. Once added, that address counts as
            // contained, so it is added only once.
            if (contains(cAddress1.getAddress()) && !contains(cAddress2.getAddress())) {
              RoutingTuple tuple1 = getTuple(cAddress1.getAddress());
              tuples.add(new RoutingTuple(cAddress2.getAddress(),
                                          tuple1.getNext(), tuple1.getDistance(),
                                          tuple1.getLocalIfaceAddr()));
            }
          }
        }
      }
    }

    // 3rd step
    // Remove N2 if N exists
    ArrayList<TwoHopTuple> twoHopTuples = TwoHopSet.getTwoHopSet().getTuples();

    // Two-hop addresses equal to the neighbour of any link tuple, symmetric or not, are removed
    // from the list getTuples returned, so they keep only their one-hop route.
    final TreeSet<LinkTuple> linkTuplesForTwoHop = LinkSet.getLinkSet().getTuples();
    for (Iterator<TwoHopTuple> i = twoHopTuples.iterator(); i.hasNext(); ) {
      TwoHopTuple t2 = i.next();
      for (LinkTuple t1 : linkTuplesForTwoHop) {
        if (t1.getNeighbourCAddress().getAddress().equals(t2.getTwoHopCAddress().getAddress())) {
          i.remove();
          break;
        }
      }
    }

    // Each remaining two-hop address gets a distance 2 route through its neighbour's route, unless
    // that neighbour's willingness is WILL_NEVER. The last matching route for the neighbour is
    // used, and a neighbour without a route is logged and skipped. With no contains check, each
    // qualifying neighbour adds its own route.
    for (TwoHopTuple twoHopTuple : twoHopTuples) {
      for (LinkTuple linkTuple : linkTuplesForTwoHop) {
        if (twoHopTuple.getNeighbourCAddress().getAddress()
            .equals(linkTuple.getNeighbourCAddress().getAddress()) &&
            !linkTuple.getWillingness().equals(Values.WILL_NEVER)) {

          RoutingTuple tuple = null;
          for (RoutingTuple routingTuple : tuples) {
            if (routingTuple.getDestination().equals(twoHopTuple.getNeighbourCAddress().getAddress())) {
              tuple = routingTuple;
            }
          }
          if (tuple != null) {
            tuples.add(new RoutingTuple(twoHopTuple.getTwoHopCAddress().getAddress(),
                                        tuple.getNext(), 2, tuple.getLocalIfaceAddr()));
          } else {
            logger.warning("ERROR 1 in RoutingSet");
          }
        }
      }
    }

    // 4th step - topology destinations, one more hop per round
    boolean cont = true;
    // Round h extends only routes of exactly distance h, so routes of 1 yield 2, routes of 2 yield
    // 3, and so on.
    int h = 1;
    // Stops after a round adds nothing, but not before round 2 has extended the two-hop routes of
    // step 3; each added destination is then skipped, so the loop ends.
    while (cont || h == 2) {
      cont = false;
      for (TopologyTuple topologyTuple : TopologySet.getTopologySet().getTuples()) {
        boolean corresponds = false;
        // Neighbours advertise this node's own addresses back to it: those get no route.
        for (Interface iface : Node.getNode().getInterfaces()) {
          if (topologyTuple.getDestination().equals(iface.getLocalCAddress().getAddress())) {
            corresponds = true;
          }
        }
        for (RoutingTuple routingTuple : tuples) {
          if (topologyTuple.getDestination().equals(routingTuple.getDestination())) {
            corresponds = true;
          }
        }
        if (!corresponds) {
          RoutingTuple tuple = null;
          // If several tuples qualify, the last in the list wins. For example, a topology tuple D
          // <- L with L at distance 2 gives D at distance 3, using L's next hop and interface.
          for (RoutingTuple routingTuple : tuples) {
            if (topologyTuple.getLastHop().equals(routingTuple.getDestination()) &&
                routingTuple.getDistance() == h) {

              tuple = routingTuple;
            }
          }
          if (tuple != null) {
            tuples.add(new RoutingTuple(topologyTuple.getDestination(),
                                        tuple.getNext(), h + 1, tuple.getLocalIfaceAddr()));
            cont = true;
          }
        }
      }
      h++;
    }

    try {
        for (RoutingTuple tuple : tuples)
        {
                logger.finer(tuple.getDestination().getHostAddress());
                logger.finer(tuple.getNext().getHostAddress());
                logger.finer(tuple.getLocalIfaceAddr().getHostAddress());

                if (System.getProperty("os.name").equals("Windows XP")) {
                    CreateEntry(tuple.getDestination().getHostAddress(), "255.255.255.255",
                            tuple.getNext().getHostAddress(), tuple.getLocalIfaceAddr().getHostAddress(),
                            tuple.getDistance());
                }
        }
    } catch (UnsatisfiedLinkError e) {
      // A missing native method is logged and ends the install loop; the tuples list itself is
      // unaffected.
      logger.warning(e.toString());
    }
  }

  private boolean contains(InetAddress destination) {
    RoutingTuple tuple;
    for (Iterator<RoutingTuple> iterator = tuples.iterator(); iterator.hasNext(); ) {
      tuple = iterator.next();
      if (tuple.getDestination().equals(destination)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Step 2 calls this only after contains returned true, so the result is non-null there.
   */
  private RoutingTuple getTuple(InetAddress destination) {
    RoutingTuple tuple;
    for (Iterator<RoutingTuple> iterator = tuples.iterator(); iterator.hasNext(); ) {
      tuple = iterator.next();
      if (tuple.getDestination().equals(destination)) {
        return tuple;
      }
    }

    return null;
  }

  /**
   * Removes each tuple with this destination and calls DeleteEntry once per removed tuple;
   * Exceptions are logged rather than thrown.
   */
  public void deleteTuple(InetAddress destination) {
    try {

      RoutingTuple tuple;
      for (Iterator<RoutingTuple> i = tuples.iterator(); i.hasNext();) {
        tuple = i.next();
        if (tuple.getDestination().equals(destination)) {
          i.remove();
          DeleteEntry(destination.getHostAddress());
        }
      }

    } catch (Exception e) {
      logger.warning("ERROR in GeneralSet: " + e);
    }
  }
}
