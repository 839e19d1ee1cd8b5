package net.tornelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.repository.neighbourhood.LinkSet;
import net.tornelio.repository.neighbourhood.LinkTuple;
import net.tornelio.repository.neighbourhood.TwoHopSet;
import net.tornelio.repository.neighbourhood.TwoHopTuple;

class NeighbourhoodTest {

  @Test
  void linksTurnSymmetricOnceTheNeighbourListsThisNode() throws Exception {
    Peer first = new Peer("127.0.0.2");
    Peer second = new Peer("127.0.0.3");
    first.send(first.hello(6, null));
    Logs.await("a link to 127.0.0.2 is there", () -> LinkSet.getLinkSet().getTuples(Peer.LOCAL).stream()
        .anyMatch(tuple -> tuple.getNeighbourCAddress().equals(Peer.cidr("127.0.0.2"))));
    assertFalse(LinkSet.getLinkSet().contains(Peer.LOCAL, Peer.cidr("127.0.0.2"), Values.SYMMETRIC));

    // Each lists this node alone, as HEARD: a single-index TLV, as the node writes it.
    for (Peer peer : new Peer[] {first, second}) {
      peer.send(peer.hello(6, new String[] {"127.0.0.1"}, Peer.tlv(TlvTypes.LINK_STATUS, 8, 0, 0, Values.HEARD)));
    }
    Logs.await("both links are SYMMETRIC", () -> LinkSet.getLinkSet().contains(Peer.LOCAL, Peer.cidr("127.0.0.2"),
        Values.SYMMETRIC) && LinkSet.getLinkSet().contains(Peer.LOCAL, Peer.cidr("127.0.0.3"), Values.SYMMETRIC));
    // Counts link tuples per neighbour: the second HELLO must update the link, not add a duplicate
    // tuple.
    long tuples = LinkSet.getLinkSet().getTuples(Peer.LOCAL).stream().map(LinkTuple::getNeighbourCAddress)
        .filter(a -> a.equals(Peer.cidr("127.0.0.2")) || a.equals(Peer.cidr("127.0.0.3"))).count();
    assertEquals(2, tuples);
  }

  @Test
  void aNoIndexSymmetricTlvMakesEveryListedAddressATwoHopNeighbour() throws Exception {
    Peer peer = new Peer("127.0.0.4");
    peer.send(peer.symmetricHello(6, "127.0.0.1", "127.0.0.5", "127.0.0.6"));
    Set<String> expected = Set.of("127.0.0.5/32", "127.0.0.6/32");
    Logs.await("127.0.0.5 and .6 are two-hop neighbours through 127.0.0.4", () -> {
      Set<String> twoHops = new HashSet<>();
      for (TwoHopTuple tuple : TwoHopSet.getTwoHopSet().getTuples(Peer.LOCAL)) {
        if (tuple.getNeighbourCAddress().equals(Peer.cidr("127.0.0.4"))) {
          twoHops.add(tuple.getTwoHopCAddress().toString());
        }
      }
      return twoHops.equals(expected);
    });
  }
}
