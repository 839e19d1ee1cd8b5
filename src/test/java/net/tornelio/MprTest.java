package net.tornelio;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import net.tornelio.constants.Values;
import net.tornelio.repository.neighbourhood.LinkSet;
import net.tornelio.repository.neighbourhood.TwoHopSet;

class MprTest {

  @Test
  void selectionPicksTheNeighbourThatCoversATwoHopNeighbourAndANewNeighbourDoesNotStopIt() throws Exception {
    Peer covering = new Peer("127.0.0.7");
    Peer other = new Peer("127.0.0.9");
    covering.send(covering.symmetricHello(6, "127.0.0.1", "127.0.0.8"));
    other.send(other.symmetricHello(6, "127.0.0.1"));
    Logs.await("127.0.0.7 is the MPR", () -> Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.7"))
        && LinkSet.getLinkSet().contains(Peer.LOCAL, Peer.cidr("127.0.0.9"), Values.SYMMETRIC));
    assertFalse(Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.9")));

    // A neighbour whose willingness is not known yet, first in the link set's order.
    Peer newcomer = new Peer("127.0.0.10");
    newcomer.send(newcomer.hello(6, null));
    covering.send(covering.symmetricHello(6, "127.0.0.1", "127.0.0.8", "127.0.0.11"));
    Logs.await("the next HELLO is processed", () -> TwoHopSet.getTwoHopSet().getTuples(Peer.LOCAL).stream()
        .anyMatch(tuple -> tuple.getTwoHopCAddress().equals(Peer.cidr("127.0.0.11")))
        && Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.7")));
  }
}
