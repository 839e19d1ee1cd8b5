package net.tornelio;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;

import net.tornelio.constants.MessageTypes;
import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;
import net.tornelio.data.AddressBlock;
import net.tornelio.data.Message;
import net.tornelio.data.Packet;
import net.tornelio.data.ParsedPacket;
import net.tornelio.data.Tlv;
import net.tornelio.data.TlvBlock;
import net.tornelio.utils.Mantissa;

/**
 * A neighbour played by a test: builds messages with data/* and sends them from its own loopback
 * address to the node started from config.txt.
 */
final class Peer {

  /**
   * The node listens on port 50000 of 127.0.0.1.
   */
  static final InetSocketAddress NODE = new InetSocketAddress(address("127.0.0.1"), 50000);
  /** The address of the node's interface, as its sets hold it. */
  static final CidrAddress LOCAL = cidr("127.0.0.1");
  /**
   * Shared by all peers, so every message gets a new number and is not skipped as already
   * processed.
   */
  private static int sequenceNumber = 1000;
  private final String address;

  Peer(String address) {
    this.address = address;
  }

  static InetAddress address(String text) {
    try {
      return InetAddress.getByName(text);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e);
    }
  }

  static CidrAddress cidr(String text) {
    return new CidrAddress(address(text));
  }

  /**
   * The first interface is the one from config.txt. SecondInterfaceTest swaps this list for a
   * while.
   */
  static Interface nodeInterface() {
    return Node.getNode().getInterfaces().get(0);
  }

  static Tlv tlv(TlvTypes type, int semantics, int start, int stop, Values value) {
    Tlv tlv = new Tlv(type);
    tlv.setSemantics(semantics);
    tlv.setIndexStart(start);
    tlv.setIndexStop(stop);
    // A null value leaves the TLV without a value, as OTHER_IF and GATEWAY are sent.
    if (value != null) {
      tlv.setValue(value);
    }
    return tlv;
  }

  static Message message(MessageTypes type, String originator, double validity, Tlv... tlvs) {
    Message message = new Message();
    message.setType(type);
    message.setOriginatorAddress(address(originator));
    // A HELLO gets hop limit 1 and any other message 255.
    message.setHopLimit(type == MessageTypes.HELLOV2 ? 1 : 255);
    message.setSequenceNumber(sequenceNumber++);
    TlvBlock messageTlvs = new TlvBlock();
    Tlv validityTime = new Tlv(TlvTypes.VALIDITY_TIME);
    validityTime.setSemantics(4);
    // The validity in seconds is encoded into the one byte that Mantissa.decode reads back.
    validityTime.setValue(Mantissa.encode(validity));
    messageTlvs.add(validityTime);
    Tlv intervalTime = new Tlv(TlvTypes.INTERVAL_TIME);
    intervalTime.setSemantics(4);
    // The interval is capped at 2 s. A validity of 1 gives an interval of 1.
    intervalTime.setValue(Mantissa.encode(Math.min(validity, 2)));
    messageTlvs.add(intervalTime);
    // Extra TLVs go after validity and interval, so index 0 is always the validity.
    messageTlvs.getTlvs().addAll(Arrays.asList(tlvs));
    message.setMessageTlvBlock(messageTlvs);
    return message;
  }

  static void addBlock(Message message, String[] addresses, Tlv... tlvs) {
    AddressBlock block = new AddressBlock();
    for (String text : addresses) {
      block.add(address(text));
    }
    message.addAddressBlock(block);
    // Each address block gets its own TLV block, in the same order. The ArrayList lets tests add
    // TLVs later, which Arrays.asList cannot.
    message.addTlvBlock(new TlvBlock(new ArrayList<>(Arrays.asList(tlvs))));
  }

  /** A HELLO of this peer; with links, a second block of them with the given TLVs. */
  Message hello(double validity, String[] links, Tlv... linkTlvs) {
    Message hello = message(MessageTypes.HELLOV2, address, validity);
    // Block 0 is always the sender itself. Its links, when given, are block 1.
    addBlock(hello, new String[] {address});
    if (links != null) {
      addBlock(hello, links, linkTlvs);
    }
    return hello;
  }

  /** A HELLO of this peer that lists the links as SYMMETRIC, with a TLV of no index. */
  Message symmetricHello(double validity, String... links) {
    return hello(validity, links, tlv(TlvTypes.LINK_STATUS, 4, 0, 0, Values.SYMMETRIC));
  }

  /** A TC of the given originator, advertising neighbours and, when given, gateways. */
  static Message tc(String originator, double validity, int ansn, String[] advertised, String... gateways) {
    Tlv contentSequence = new Tlv(TlvTypes.CONTENT_SEQ_NO);
    contentSequence.setSemantics(4);
    // The ANSN is one byte, so 128 is written as (byte) -128, 0x80.
    contentSequence.setValue((byte) ansn);
    Message tc = message(MessageTypes.TCV2, originator, validity, contentSequence);
    addBlock(tc, new String[] {originator});
    addBlock(tc, advertised);
    // Without gateways, a TC has only the originator and advertised blocks.
    if (gateways.length > 0) {
      addBlock(tc, gateways, tlv(TlvTypes.GATEWAY, 5, 0, 0, null));
    }
    return tc;
  }

  static byte[] bytes(Message... messages) {
    Packet packet = new Packet(new ArrayList<>(Arrays.asList(messages)));
    return packet.getBytes();
  }

  void send(Message... messages) throws IOException {
    send(NODE, messages);
  }

  void send(InetSocketAddress to, Message... messages) throws IOException {
    byte[] bytes = bytes(messages);
    // Bound to the peer's own loopback address, so the node sees that address as the source. The
    // port is any free one.
    try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address(address), 0))) {
      socket.send(new DatagramPacket(bytes, bytes.length, to));
    }
  }

  /** Parses bytes as the Receiver does: in a buffer of the largest datagram, from this peer. */
  ParsedPacket parse(byte[] bytes, Interface iface) throws ParseException {
    byte[] buffer = new byte[65507];
    System.arraycopy(bytes, 0, buffer, 0, bytes.length);
    // The length is the whole buffer, so the parser must stop by the message sizes, not at the end
    // of the bytes.
    DatagramPacket datagram = new DatagramPacket(buffer, buffer.length, address(address), 50000);
    return PacketParser.getPacketParser().parsePacket(datagram, iface);
  }
}
