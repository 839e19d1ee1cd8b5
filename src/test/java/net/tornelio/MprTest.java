package net.tornelio;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.Message;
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

  /** A symmetric HELLO of the peer that gives its willingness. */
  private static Message willingHello(Peer peer, Values willingness, String... links) {
    Message hello = peer.symmetricHello(6, links);
    // Placed after the validity and interval TLVs, with no index, as the other message TLVs are.
    hello.getMessageTlvs().add(Peer.tlv(TlvTypes.WILLINGNESS, 4, 0, 0, willingness));
    return hello;
  }

  @Test
  void twoNeighboursThatCoverTheSameTwoHopNeighbourGiveOneMprTheMoreWilling() throws Exception {
    Peer usual = new Peer("127.0.0.70");
    Peer willing = new Peer("127.0.0.71");
    usual.send(usual.symmetricHello(6, "127.0.0.1", "127.0.0.72"));
    Logs.await("127.0.0.70 is an MPR", () -> Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.70")));
    willing.send(willingHello(willing, Values.WILL_HIGH, "127.0.0.1", "127.0.0.72"));
    Logs.await("127.0.0.71 is the MPR", () -> Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.71")));
    assertFalse(Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.70")));
  }

  @Test
  void aWillNeverNeighbourIsNeverChosenEvenAsTheOnlyWayToATwoHopNeighbour() throws Exception {
    Peer never = new Peer("127.0.0.73");
    Peer other = new Peer("127.0.0.76");
    never.send(willingHello(never, Values.WILL_NEVER, "127.0.0.1", "127.0.0.74"));
    Logs.await("127.0.0.74 is a two-hop neighbour", () -> TwoHopSet.getTwoHopSet().getTuples(Peer.LOCAL).stream()
        .anyMatch(tuple -> tuple.getTwoHopCAddress().equals(Peer.cidr("127.0.0.74"))));
    other.send(other.symmetricHello(6, "127.0.0.1", "127.0.0.77"));
    // Waiting for a later MPR choice ensures the selection ran after the WILL_NEVER HELLO, so the
    // assertFalse checks a settled state.
    Logs.await("127.0.0.76 is an MPR", () -> Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.76")));
    assertFalse(Peer.nodeInterface().getMprs().contains(Peer.address("127.0.0.73")));
  }
}
