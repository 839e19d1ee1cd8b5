/*
 * Checks TC processing on the shared node: the topology set, the attached network set, ANSN
 * history, routes, forwarding and expiry. Peers first become symmetric neighbours through HELLOs,
 * then send TCs, which may carry another address as originator. Routes are read from RoutingSet's
 * log, where one route appears as three consecutive messages: the destination, the next hop and
 * the local address. Each wait joins all of its conditions in one predicate.
 */
package net.tornelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.Message;
import net.tornelio.repository.neighbourhood.LinkSet;
import net.tornelio.repository.neighbourhood.MprSelectorSet;
import net.tornelio.repository.topology.AnsnHistorySet;
import net.tornelio.repository.topology.AttachedNetworkSet;
import net.tornelio.repository.topology.RoutingSet;
import net.tornelio.repository.topology.TopologySet;

class TopologyTest {

  /**
   * Matches a topology tuple by destination and last hop, both compared as InetAddress.
   */
  private static boolean inTopology(String destination, String lastHop) {
    return TopologySet.getTopologySet().getTuples().stream().anyMatch(tuple -> tuple.getDestination()
        .equals(Peer.address(destination)) && tuple.getLastHop().equals(Peer.address(lastHop)));
  }

  /** Whether a routing set logged a route to the destination through next, out of this node's 127.0.0.1. */
  private static boolean routed(List<String> log, String destination, String next) {
    // Holds the synchronized list's lock, so the log handler cannot add a message while the list
    // is walked.
    synchronized (log) {
      for (int i = 0; i + 2 < log.size(); i++) {
        if (log.get(i).equals(destination) && log.get(i + 1).equals(next) && log.get(i + 2).equals("127.0.0.1")) {
          return true;
        }
      }
      return false;
    }
  }

  @Test
  void aTcFillsTheTopologyAndAttachedNetworkSetsAndTheRoutingSetReachesPastTwoHops() throws Exception {
    List<String> routes = Logs.of(RoutingSet.class);
    List<String> attached = Logs.of(AttachedNetworkSet.class);
    Peer neighbour = new Peer("127.0.0.40");
    neighbour.send(neighbour.symmetricHello(15, "127.0.0.1", "127.0.0.41"));
    Logs.await("127.0.0.40 is a symmetric neighbour", () -> LinkSet.getLinkSet().contains(Peer.LOCAL,
        Peer.cidr("127.0.0.40"), Values.SYMMETRIC));

    neighbour.send(Peer.tc("127.0.0.41", 15, 1, new String[] {"127.0.0.42"}, "127.0.0.43"));
    Logs.await("127.0.0.42 and the gateway's 127.0.0.43 are reached through 127.0.0.40",
        () -> inTopology("127.0.0.42", "127.0.0.41") && Logs.contains(attached,
            "Added tuple to network 127.0.0.43/32 through gateway 127.0.0.41/32")
            && routed(routes, "127.0.0.42", "127.0.0.40") && routed(routes, "127.0.0.43", "127.0.0.40"));
  }

  @Test
  void aTcWhoseAnsnPassed127IsStillNewer() throws Exception {
    Peer neighbour = new Peer("127.0.0.44");
    // Peer.tc writes the ANSN as a single byte, so 127 stays 127 while 128 becomes -128.
    neighbour.send(Peer.tc("127.0.0.44", 15, 127, new String[] {"127.0.0.45"}));
    Logs.await("the TC of ANSN 127 is in the topology", () -> inTopology("127.0.0.45", "127.0.0.44"));
    // The node must rank the byte that holds 128 as newer than 127; otherwise this TC is discarded
    // and .46 never enters the topology.
    neighbour.send(Peer.tc("127.0.0.44", 15, 128, new String[] {"127.0.0.46"}));
    Logs.await("the TC of ANSN 128 is in the topology", () -> inTopology("127.0.0.46", "127.0.0.44"));
  }

  @Test
  void aGatewayOfAOneHopNeighbourIsRoutedThroughItAndThisNodeGetsNoRouteToItself() throws Exception {
    List<String> routes = Logs.of(RoutingSet.class);
    Peer gateway = new Peer("127.0.0.80");
    gateway.send(gateway.symmetricHello(15, "127.0.0.1"));
    Logs.await("127.0.0.80 is a symmetric neighbour", () -> LinkSet.getLinkSet().contains(Peer.LOCAL,
        Peer.cidr("127.0.0.80"), Values.SYMMETRIC));

    gateway.send(Peer.tc("127.0.0.80", 15, 1, new String[] {"127.0.0.1"}, "127.0.0.83"));
    Logs.await("the gateway's 127.0.0.83 is reached through 127.0.0.80", () -> routed(routes, "127.0.0.83", "127.0.0.80"));
    // Checked only after the wait has seen the .83 route, so by then any route to the node's own
    // address would have been logged as well.
    assertFalse(routed(routes, "127.0.0.1", "127.0.0.80"));
  }

  @Test
  void aTcFromAnMprSelectorIsForwardedOnceAndOneFromAnotherNeighbourIsNot() throws Exception {
    List<String> log = Logs.of(Node.class);
    Peer selector = new Peer("127.0.0.50");
    Peer other = new Peer("127.0.0.52");
    selector.send(selector.hello(15, new String[] {"127.0.0.1"}, Peer.tlv(TlvTypes.LINK_STATUS, 8, 0, 0,
        Values.SYMMETRIC), Peer.tlv(TlvTypes.MPR, 9, 0, 0, null)));
    other.send(other.symmetricHello(15, "127.0.0.1"));
    Logs.await("127.0.0.50 selects this node", () -> MprSelectorSet.getMprSelectorSet().contains(
        Peer.cidr("127.0.0.50")) && LinkSet.getLinkSet().contains(Peer.LOCAL, Peer.cidr("127.0.0.52"), Values.SYMMETRIC));

    other.send(Peer.tc("127.0.0.53", 15, 1, new String[] {"127.0.0.54"}));
    Message tc = Peer.tc("127.0.0.51", 15, 1, new String[] {"127.0.0.55"});
    // The same message object is sent twice, with one sequence number, so the second copy is a
    // duplicate and one forward is expected in total.
    selector.send(tc);
    selector.send(tc);
    Logs.await("both TCs are processed", () -> inTopology("127.0.0.54", "127.0.0.53")
        && inTopology("127.0.0.55", "127.0.0.51"));
    // Waits one more second after processing, so a late second forward would still be counted.
    Thread.sleep(1000);
    assertEquals(1, log.stream().filter(m -> m.startsWith("Forwarding message")).count());
  }

  @Test
  void expiredTuplesLeaveTheSetsAndTheMprsAreRecomputed() throws Exception {
    List<String> ansns = Logs.of(AnsnHistorySet.class);
    List<String> attached = Logs.of(AttachedNetworkSet.class);
    Peer leaving = new Peer("127.0.0.60");
    leaving.send(leaving.symmetricHello(3, "127.0.0.1", "127.0.0.61"));
    leaving.send(Peer.tc("127.0.0.60", 1, 1, new String[] {"127.0.0.62"}, "127.0.0.63"));
    Logs.await("127.0.0.60 is an MPR and a gateway", () -> Peer.nodeInterface().getMprs().contains(
        Peer.address("127.0.0.60")) && Logs.contains(attached, "network 127.0.0.63/32 through gateway"));

    // Every expiry must have happened: the link tuple, the MPR, the ANSN history entry, the
    // topology tuple and the attached network.
    Logs.await("what 127.0.0.60 gave has expired", () -> !LinkSet.getLinkSet().getTuples(Peer.LOCAL).stream()
        .anyMatch(tuple -> tuple.getNeighbourCAddress().equals(Peer.cidr("127.0.0.60")))
        && !Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.60"))
        && Logs.contains(ansns, "Tuple to /127.0.0.60 expired") && !inTopology("127.0.0.62", "127.0.0.60")
        && Logs.contains(attached, "network 127.0.0.63/32 through gateway 127.0.0.60/32 removed"));
  }
}
