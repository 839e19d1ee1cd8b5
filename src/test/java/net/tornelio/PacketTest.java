/*
 * Exercises PacketParser on packets that Peer writes with the data classes, with no network
 * involved. Peer.parse copies the bytes into a buffer sized for the largest UDP datagram and
 * passes the whole buffer as received, so zeros follow every packet. Where only the datagram's own
 * length may be read, the tests build a DatagramPacket themselves. The tests cover round trips of
 * addresses and TLV index ranges, padding between messages, skipped messages, one parser used by
 * two threads, and inputs that must raise ParseException.
 */
package net.tornelio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import net.tornelio.constants.MessageTypes;
import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.Message;
import net.tornelio.data.Tlv;

class PacketTest {

  private final Peer peer = new Peer("127.0.0.90");

  private static List<InetAddress> addresses(String... texts) {
    List<InetAddress> addresses = new ArrayList<>();
    for (String text : texts) {
      addresses.add(Peer.address(text));
    }
    return addresses;
  }

  @Test
  void messageWithCompressedAddressesAndTlvsSurvivesWriteAndParse() throws Exception {
    // These three TLVs cover the four link addresses in different ways, traced by the covers table
    // below: semantics 4 covers all four, semantics 8 with start 2 covers index 2 only, and
    // semantics 1 from 1 to 3 covers indexes 1, 2 and 3.
    Tlv noIndex = Peer.tlv(TlvTypes.LINK_STATUS, 4, 0, 0, Values.HEARD);
    Tlv singleIndex = Peer.tlv(TlvTypes.LINK_STATUS, 8, 2, 0, Values.LOST);
    Tlv range = Peer.tlv(TlvTypes.MPR, 1, 1, 3, null);
    Message hello = peer.hello(6, new String[] {"192.168.1.7", "192.168.2.7", "192.168.3.7", "192.168.4.7"},
        noIndex, singleIndex, range);
    // A third address block with an empty TLV block. Its two addresses differ only in the last
    // byte, whereas the addresses in block 1 differ only in the third byte.
    Peer.addBlock(hello, new String[] {"10.20.0.1", "10.20.0.2"});

    List<Message> messages = peer.parse(Peer.bytes(hello), Peer.nodeInterface()).getMessages();

    assertEquals(1, messages.size());
    Message parsed = messages.get(0);
    assertEquals(MessageTypes.HELLOV2, parsed.getType());
    assertEquals(Peer.address("127.0.0.90"), parsed.getOriginatorAddress());
    assertEquals(hello.getSequenceNumber(), parsed.getSequenceNumber());
    // The first message TLV is the validity time that Peer.message adds first; a validity of 6
    // comes back as 6_000_000_000 after encode and decode.
    assertEquals(6_000_000_000L, net.tornelio.utils.Mantissa.decode(parsed.getMessageTlvs().get(0).getValue()[0]));
    assertEquals(addresses("127.0.0.90"), parsed.getAddressBlocks().get(0).getAddresses());
    assertEquals(addresses("192.168.1.7", "192.168.2.7", "192.168.3.7", "192.168.4.7"),
        parsed.getAddressBlocks().get(1).getAddresses());
    assertEquals(addresses("10.20.0.1", "10.20.0.2"), parsed.getAddressBlocks().get(2).getAddresses());

    // TLV block 1 belongs to address block 1, the four links; block 0 holds only the originator
    // and has no TLVs.
    List<Tlv> tlvs = parsed.getTlvBlocks().get(1).getTlvs();
    assertEquals(3, tlvs.size());
    // Each row is one TLV and each column one link address; true means isValidForAddress must hold
    // for that index.
    boolean[][] covers = {{true, true, true, true}, {false, false, true, false}, {false, true, true, true}};
    Tlv[] written = {noIndex, singleIndex, range};
    for (int t = 0; t < 3; t++) {
      assertEquals(written[t].getType(), tlvs.get(t).getType());
      assertArrayEquals(written[t].getValue(), tlvs.get(t).getValue());
      for (int i = 0; i < 4; i++) {
        assertEquals(covers[t][i], tlvs.get(t).isValidForAddress(i), "TLV " + t + ", address " + i);
      }
    }
  }

  @Test
  void everyMessageOfAPacketIsParsedWithOrWithoutPadding() throws Exception {
    Message hello = peer.hello(6, new String[] {"127.0.0.91"}, Peer.tlv(TlvTypes.LINK_STATUS, 8, 0, 0,
        Values.HEARD));
    Message tc = Peer.tc("127.0.0.92", 15, 1, new String[] {"127.0.0.93", "127.0.0.94"}, "10.9.9.9");
    Message last = new Peer("127.0.0.96").hello(6, null);
    byte[] padded = Peer.bytes(hello, tc, last);
    // A length that is a multiple of 4 shows that the Packet padded its messages.
    assertEquals(0, padded.length % 4);

    // The same messages as a sender that does not pad writes them: each just as long as its size.
    // The TC gets a new sequence number, as a TC already processed is skipped.
    tc.setSequenceNumber(tc.getSequenceNumber() + 1);
    byte[] unpadded = new byte[padded.length];
    // Offset 4 leaves room for the four-byte packet header, whose bytes stay zero here.
    int length = 4;
    for (Message message : Arrays.asList(hello, tc, last)) {
      byte[] bytes = message.getBytes();
      // Bytes 2 and 3 of a message hold its size, big-endian; for example, 0x00 and 0x2E give 46.
      // Copying only that many bytes drops any padding that getBytes added.
      int size = ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
      System.arraycopy(bytes, 0, unpadded, length, size);
      length += size;
    }
    // If the HELLO needed no padding, both packets would be identical and the second pass would
    // prove nothing.
    assertEquals(true, length < padded.length, "the HELLO needs padding");

    // copyOf trims the unpadded packet to its real length, and Peer.parse then fills the rest of
    // its buffer with zeros.
    for (byte[] packet : Arrays.asList(padded, Arrays.copyOf(unpadded, length))) {
      List<Message> messages = peer.parse(packet, Peer.nodeInterface()).getMessages();
      assertEquals(3, messages.size());
      assertEquals(addresses("127.0.0.91"), messages.get(0).getAddressBlocks().get(1).getAddresses());
      assertEquals(MessageTypes.TCV2, messages.get(1).getType());
      assertEquals(addresses("127.0.0.92"), messages.get(1).getAddressBlocks().get(0).getAddresses());
      assertEquals(addresses("127.0.0.93", "127.0.0.94"), messages.get(1).getAddressBlocks().get(1).getAddresses());
      assertEquals(addresses("127.0.0.96"), messages.get(2).getAddressBlocks().get(0).getAddresses());
    }

    // Parsed again, the TC is skipped as already processed, and the message after it still comes out.
    List<Message> messages = peer.parse(padded, Peer.nodeInterface()).getMessages();
    // padded still carries the TC's first sequence number, already seen in the first pass of the
    // loop, so only the two HELLOs come out.
    assertEquals(2, messages.size());
    assertEquals(Peer.address("127.0.0.96"), messages.get(1).getOriginatorAddress());

    // Written again after a change that leaves nothing to pad, the message is just as long as its size.
    last.getMessageTlvs().add(Peer.tlv(TlvTypes.OTHER_IF, 5, 0, 0, null));
    byte[] again = last.getBytes();
    assertEquals(again.length, ((again[2] & 0xFF) << 8) | (again[3] & 0xFF));
  }

  @Test
  void messagesOfOtherTypesOrSemanticsAreSkippedWholeAndBytesPastTheDatagramAreNotRead() throws Exception {
    Message first = new Peer("127.0.0.97").hello(6, null);
    byte[] bytes = Peer.bytes(first, peer.hello(6, null));
    for (int at : new int[] {4, 5}) { // the type, then the semantics of the first message
      byte[] changed = bytes.clone();
      changed[at] = 99;
      List<Message> messages = peer.parse(changed, Peer.nodeInterface()).getMessages();
      assertEquals(1, messages.size());
      assertEquals(addresses("127.0.0.90"), messages.get(0).getAddressBlocks().get(0).getAddresses());
    }

    // A buffer used again: the datagram received last is shorter than the one before.
    byte[] buffer = new byte[65507];
    System.arraycopy(bytes, 0, buffer, 0, bytes.length);
    byte[] shorter = Peer.bytes(first);
    System.arraycopy(shorter, 0, buffer, 0, shorter.length);
    // The datagram length is that of the shorter packet; the second message left in the buffer
    // from the earlier copy lies past it, so only one message must come out.
    DatagramPacket datagram = new DatagramPacket(buffer, shorter.length, Peer.address("127.0.0.90"), 50000);
    assertEquals(1, PacketParser.getPacketParser().parsePacket(datagram, Peer.nodeInterface()).getMessages().size());
  }

  @Test
  void packetsThatTheReceiversOfTwoInterfacesParseAtOnceComeOutWhole() throws Exception {
    byte[] bytes = Peer.bytes(peer.hello(6, new String[] {"192.168.1.7", "192.168.2.7"},
        Peer.tlv(TlvTypes.LINK_STATUS, 4, 0, 0, Values.HEARD)));
    // Each of the two threads parses the same bytes 300 times through the one PacketParser and
    // counts results whose link block holds both addresses.
    Callable<Integer> receiver = () -> {
      int whole = 0;
      for (int i = 0; i < 300; i++) {
        Message parsed = peer.parse(bytes, Peer.nodeInterface()).getMessages().get(0);
        whole += parsed.getAddressBlocks().get(1).getAddresses().size() == 2 ? 1 : 0;
      }
      return whole;
    };
    ExecutorService receivers = Executors.newFixedThreadPool(2);
    try {
      for (Future<Integer> whole : receivers.invokeAll(Arrays.asList(receiver, receiver))) {
        // Each thread must count 300; any lower count means that some parse returned a link block
        // without exactly two addresses.
        assertEquals(300, whole.get());
      }
    } finally {
      receivers.shutdown();
    }
  }

  @Test
  void malformedPacketsGiveAParseException() {
    byte[] bytes = Peer.bytes(peer.hello(6, new String[] {"127.0.0.95"}, Peer.tlv(TlvTypes.LINK_STATUS, 8, 0, 0,
        Values.HEARD)));
    // Removing the first four bytes, the packet header, makes the parser read the message header
    // in its place.
    byte[] noHeader = Arrays.copyOfRange(bytes, 4, bytes.length);
    assertThrows(ParseException.class, () -> peer.parse(noHeader, Peer.nodeInterface()));

    // Shorter than its sizes: the datagram ends inside the message.
    DatagramPacket cut = new DatagramPacket(Arrays.copyOf(bytes, bytes.length - 6), bytes.length - 6,
        Peer.address("127.0.0.90"), 50000);
    // The datagram's length, 6 bytes short of the sizes written in the packet, limits what may be
    // read, so the parse must fail instead of reading past it.
    assertThrows(ParseException.class, () -> PacketParser.getPacketParser().parsePacket(cut, Peer.nodeInterface()));

    // An address given twice in a block is written, and refused by the parser.
    Message twice = peer.hello(6, new String[] {"127.0.0.95", "127.0.0.95"});
    // Peer.bytes writes this HELLO without complaint; only the parser rejects it.
    assertThrows(ParseException.class, () -> peer.parse(Peer.bytes(twice), Peer.nodeInterface()));
  }
}
