package net.tornelio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.tornelio.constants.TlvTypes;
import net.tornelio.data.Message;
import net.tornelio.data.Tlv;

/** The node with a second interface, 127.0.0.20, whose broadcasts go to this test's socket. */
class SecondInterfaceTest {

  private static List<Tlv> tlvs(Message message, int block, TlvTypes type) {
    List<Tlv> tlvs = new ArrayList<>();
    for (Tlv tlv : message.getTlvBlocks().get(block).getTlvs()) {
      if (tlv.getType() == type) {
        tlvs.add(tlv);
      }
    }
    return tlvs;
  }

  /**
   * True if any of the TLVs covers the address at this index of its block.
   */
  private static boolean covered(List<Tlv> tlvs, int index) {
    return tlvs.stream().anyMatch(tlv -> tlv.isValidForAddress(index));
  }

  @Test
  void helloCarriesOtherIfAndMarksExactlyTheMprs() throws Exception {
    Node node = Node.getNode();
    // The field is private, so it is opened by reflection. The test sets a new list on it and
    // leaves the old list untouched, so restoring it brings back the node as it was.
    Field interfaces = Node.class.getDeclaredField("interfaces");
    interfaces.setAccessible(true);
    @SuppressWarnings("unchecked")
    ArrayList<Interface> one = (ArrayList<Interface>) interfaces.get(node);
    try (DatagramSocket listener = new DatagramSocket(new InetSocketAddress(Peer.address("127.0.0.21"), 0))) {
      int port = listener.getLocalPort();
      Interface second = new Interface(true, Peer.cidr("127.0.0.20"), Peer.address("127.0.0.21"), port);
      ArrayList<Interface> two = new ArrayList<>(one);
      two.add(second);
      interfaces.set(node, two);

      // Neighbours in the link set's order; all but 127.0.0.24 cover a two-hop neighbour.
      String[][] neighbours = {{"127.0.0.22", "127.0.0.30"}, {"127.0.0.23", "127.0.0.31"}, {"127.0.0.24"},
          {"127.0.0.25", "127.0.0.32"}};
      InetSocketAddress to = new InetSocketAddress(Peer.address("127.0.0.20"), port);
      for (String[] neighbour : neighbours) {
        String[] links = Arrays.copyOf(neighbour, neighbour.length);
        links[0] = "127.0.0.20";
        Peer peer = new Peer(neighbour[0]);
        peer.send(to, peer.symmetricHello(15, links));
      }
      List<InetAddress> mprs = Arrays.asList(Peer.address("127.0.0.22"), Peer.address("127.0.0.23"),
          Peer.address("127.0.0.25"));
      Logs.await("the second interface has its MPRs", () -> second.getMprs().containsAll(mprs));

      Message hello = null;
      listener.setSoTimeout(10000);
      long end = System.nanoTime() + 15_000_000_000L;
      // HELLOs sent before the node knew all four neighbours, or before it picked MPRs, are
      // skipped. Receiving goes on until a HELLO lists four links with MPR TLVs, for at most 15
      // seconds, and each receive times out after 10.
      while (hello == null || hello.getAddressBlocks().size() < 2
          || hello.getAddressBlocks().get(1).getAddresses().size() < 4 || tlvs(hello, 1, TlvTypes.MPR).isEmpty()) {
        assertTrue(System.nanoTime() < end, "no HELLO lists the four neighbours with MPR marks");
        DatagramPacket datagram = new DatagramPacket(new byte[65507], 65507);
        listener.receive(datagram);
        // Each datagram from the interface is taken as holding one message, the HELLO, which is
        // parsed for the second interface.
        hello = PacketParser.getPacketParser().parsePacket(datagram, second).getMessages().get(0);
      }

      assertEquals(Arrays.asList(Peer.address("127.0.0.20"), Peer.address("127.0.0.1")),
          hello.getAddressBlocks().get(0).getAddresses());
      List<Tlv> otherIf = tlvs(hello, 0, TlvTypes.OTHER_IF);
      assertEquals(1, otherIf.size());
      assertNull(otherIf.get(0).getValue());
      assertEquals(false, covered(otherIf, 0));
      assertEquals(true, covered(otherIf, 1));

      List<InetAddress> listed = hello.getAddressBlocks().get(1).getAddresses();
      for (int i = 0; i < listed.size(); i++) {
        assertEquals(mprs.contains(listed.get(i)), covered(tlvs(hello, 1, TlvTypes.MPR), i), listed.get(i) + "");
      }
    } finally {
      // Runs even when an assert fails, so later tests never see the second interface.
      interfaces.set(node, one);
    }
  }
}
