package net.tornelio;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.logging.Logger;

import net.tornelio.constants.MessageTypes;
import net.tornelio.constants.TlvTypes;
import net.tornelio.data.AddressBlock;
import net.tornelio.data.Message;
import net.tornelio.data.ParsedPacket;
import net.tornelio.data.Tlv;
import net.tornelio.data.TlvBlock;
import net.tornelio.repository.processforward.ProcessedSet;
import net.tornelio.utils.Mantissa;

/**
 * Singleton class for parsing of received packets.
 */
public final class PacketParser {

    private static Logger logger = Logger.getLogger(PacketParser.class.toString());
    private static PacketParser ref; // The singleton instance
    /**
     * Holds the packet being parsed and is replaced for each packet. The parse methods read from
     * it and rely on parsePacket having set it.
     */
    private ByteBuffer buffer;
    /**
     * Both header octets must equal these values for a packet to be accepted.
     */
    private byte reserved = 0;
    private byte zero = 0;

    /**
     * Private constructor.
     */
    private PacketParser() {
    }

    /**
     * Returns the single PacketParser instance, creating it if needed.
     * @return a reference to the parser
     */
    public static synchronized PacketParser getPacketParser() {
        if (ref == null) {
            ref = new PacketParser();
        }
        return ref;
    }

    /**
     * Prevents the PacketParser from being cloned.
     * @return never returns
     * @throws CloneNotSupportedException always
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Parses a received packet and the messages in it, then returns a ParsedPacket
     * object containing the list of messages and the sending node's address.
     * One packet at a time: the Receivers of all interfaces share the parser and its buffer.
     * @param datagramPacket the received packet
     * @param iface the receiving interface
     * @return the parsed packet
     * @throws ParseException
     */
    public synchronized ParsedPacket parsePacket(DatagramPacket datagramPacket, Interface iface) throws ParseException {
        ArrayList<Message> messages = new ArrayList<Message>();
        InetAddress sendingAddress = datagramPacket.getAddress();
        int ipLength = Node.getNode().getIpVersion();
        // slice() makes position 0 the first octet of the packet. The padding check and the
        // ParseException offsets rely on this.
        this.buffer = ByteBuffer.wrap(datagramPacket.getData(), datagramPacket.getOffset(),
                datagramPacket.getLength()).slice();
        logger.fine("");
        logger.fine(",------------------");
        logger.fine("|  PARSING PACKET");
        logger.fine("|------------------");
        logger.fine("| * Receiving interface: " + iface.getLocalCAddress());
        try {
            parseMessages(messages, iface, ipLength);
        } catch (BufferUnderflowException e) {
            // Any read past the datagram length ends up here, so a truncated field rejects the
            // whole packet.
            throw new ParseException("Packet shorter than its announced lengths", buffer.position());
        }
        logger.fine("`-----------------");
        return new ParsedPacket(messages, sendingAddress);
    }

    /**
     * Parses the packet header and all messages in the current buffer into the given list.
     * @param messages the list receiving the parsed messages
     * @param iface the receiving interface
     * @param ipLength the address length in octets
     * @throws ParseException if the packet is malformed
     */
    private void parseMessages(ArrayList<Message> messages, Interface iface, int ipLength) throws ParseException {
        // Both octets must be 0. If the first is not, the second is never read.
        if ((buffer.get() & 0xFF) == zero && (buffer.get() & 0xFF) == reserved) { // Check if the packet contains zero and reserved
            logger.fine("| - Found zero and reserved");
        } else {
            throw new ParseException("No packet header found", buffer.position());
        }
        // Read unsigned, so sequence numbers run from 0 to 65535.
        int psn = buffer.getShort() & 0xFFFF;
        logger.fine("| * Packet seq number: " + psn);
        // TODO Avoid parsing of packages with the same seq. number
        int endOfMessage = buffer.position(); // Save the current position
        /* Start parsing messages */
        int typeOctet = buffer.hasRemaining() ? buffer.get() & 0xFF : 0; // the end of the packet ends it too
        while (typeOctet != 0) {
            logger.fine("|    ,-------------------");
            logger.fine("|    |  PARSING MESSAGE  ");
            logger.fine("|    |-------------------");
            Message message = new Message();
            MessageTypes type = null;
            // An unknown type leaves type null. The message is still walked by its size and then
            // skipped.
            for (MessageTypes mt : MessageTypes.values()) {
                if (mt.byteValue() == typeOctet) {
                    type = mt;
                    break;
                }
            }
            message.setType(type);
            logger.fine("|    | * Message type:       " + type);
            int msgSemantics = buffer.get() & 0xFF;
            message.setSemantics(msgSemantics);
            logger.fine("|    | * Message semantics : " + msgSemantics);
            int msgSize = buffer.getShort() & 0xFFFF;
            logger.fine("|    | * Message size:       " + msgSize);

            // The size is read unsigned, so only 0 is caught here.
            if (msgSize < 1) {
                throw new ParseException("negative message size", buffer.position());
            }

            // Position just behind the end of this message, which began 4 octets back.
            endOfMessage = buffer.position() - 4 + msgSize;
            // A message must not reach past the packet, which keeps every later
            // position(endOfMessage) inside the buffer. A message at offset 4 with size 20 has its
            // size field end at 8, so endOfMessage is 8 - 4 + 20 = 24.
            if (endOfMessage > buffer.limit()) {
                throw new ParseException("message size exceeds packet", buffer.position());
            }

            // Only semantics 0 is read: originator, hop limit, hop count and sequence number
            // follow the size in that order. Any other value is skipped whole at the end of the
            // loop.
            if (msgSemantics == 0) {
                InetAddress originatorAddress = null;
                byte[] oa = new byte[ipLength];
                buffer.get(oa);
                try {
                    originatorAddress = InetAddress.getByAddress(oa);
                    logger.fine("|    | * Originator address: " + originatorAddress);
                } catch (UnknownHostException e) {
                    logger.warning("|    | - Malformed originator address, skipping message");
                }

                // A malformed originator, or one equal to the receiving interface's own address,
                // skips the message. Only this interface's address is compared.
                if (originatorAddress == null) {
                    buffer.position(endOfMessage);
                } else if (originatorAddress.equals(iface.getLocalCAddress().getAddress())) {
                    logger.warning("|    | - Received message originated from this node, skipping messge.");
                    buffer.position(endOfMessage);
                } else {
                    message.setOriginatorAddress(originatorAddress);
                    // Hop limit
                    int hopLimit = buffer.get() & 0xFF;
                    // A hop limit of 0 drops the message, and nothing after it is read.
                    if (hopLimit > 0) {
                        message.setHopLimit(hopLimit);
                        logger.fine("|    | * Hop limit:          " + hopLimit);
                        // Hop count
                        int hopCount = buffer.get() & 0xFF;
                        message.setHopCount(hopCount);
                        logger.fine("|    | * Hop count:          " + hopCount);
                        // Message sequence number
                        int msgSeqNumber = buffer.getShort() & 0xFFFF;
                        message.setSequenceNumber(msgSeqNumber);
                        logger.fine("|    | * Message seq number: " + msgSeqNumber);

                        TlvBlock messageTlvBlock = parseTlvBlock();
                        /* Find the validity time of the message.*/
                        long validityTime = -1;
                        // When several one-octet VALIDITY_TIME TLVs appear, the last one wins.
                        // Entries with other value lengths are ignored.
                        for (Tlv tlv : messageTlvBlock.getTlvs()) {
                            if (TlvTypes.VALIDITY_TIME.equals(tlv.getType())
                                    && tlv.getValue().length == 1) {
                                validityTime = Mantissa.decode(tlv.getValue()[0]);
                            }
                        }
                        // A message without a usable validity time is dropped.
                        if (validityTime == -1) {
                            logger.warning("|       | - Validity time not found, skipping message");
                            buffer.position(endOfMessage);
                        } else {
                            message.setMessageTlvBlock(messageTlvBlock);

                            /* Add parsed messages to the return list; other message types are skipped */
                            if (type != null && (type.equals(MessageTypes.HELLOV2) || type.equals(MessageTypes.TCV2))) {
                                // Only HELLO and TC messages get this far. TC duplicates are found
                                // by type, originator and sequence number before any address block
                                // is read. HELLO messages are not recorded here.
                                if (type.equals(MessageTypes.TCV2)
                                        && ProcessedSet.getProcessedSet().contains(type, originatorAddress, msgSeqNumber)) {
                                    logger.warning("|    | - Message already processed, skipping..");
                                    buffer.position(endOfMessage);
                                } else {
                                    // TC messages are inserted into the Processed Set.
                                    if (type.equals(MessageTypes.TCV2)) {
                                        // A TC is recorded as processed as soon as it is parsed.
                                        // The entry expires after 10,000,000,000 ns, which is 10
                                        // s.
                                        ProcessedSet.getProcessedSet().addTuple(type, originatorAddress, msgSeqNumber,
                                                System.nanoTime() + 10000000000L);
                                    }
                                    // Two zero octets are consumed and skipped. Any other pair is
                                    // rewound and read as an address block followed by its TLV
                                    // block.
                                    while (buffer.position() < endOfMessage) {
                                        buffer.mark();
                                        if ((buffer.getShort() & 0xFFFF) != 0) {
                                            buffer.reset();
                                            message.addAddressBlock(parseAddressBlock());
                                            message.addTlvBlock(parseTlvBlock());
                                        }
                                    }
                                    // A block running past the message end rejects the whole
                                    // packet, not just this message.
                                    if (buffer.position() > endOfMessage) {
                                        throw new ParseException("blocks exceed message size", buffer.position());
                                    }
                                    messages.add(message);
                                }
                            }
                        }
                    } else {
                        logger.warning("Found hop limit <= 0, skipping.");
                        buffer.position(endOfMessage);
                    }
                } // Finish with this message
            }
            // Whatever was read of it, or skipped (other semantics or types), the message ends here.
            buffer.position(endOfMessage);
            logger.fine("|    `------------------");
            // A zero type octet at a multiple of 4 ends the packet. If a message ends at offset
            // 22, zeros at 22 and 23 are padding and the octet at 24 is read as the next type.
            typeOctet = buffer.hasRemaining() ? buffer.get() & 0xFF : 0;
            // Zeros up to the next multiple of 4 octets are the padding of the message before.
            while (typeOctet == 0 && buffer.hasRemaining() && (buffer.position() - 1) % 4 != 0) {
                typeOctet = buffer.get() & 0xFF;
            }
        }
    }

    /**
     * Parsed an Address Block.
     * This requires information from within the currently parsed message and will leave
     * the buffer position pointing just behind the end of the parsed address block.
     * @return the completely parsed address block
     * @throws ParseException if an error occurs while reading.
     */
    public AddressBlock parseAddressBlock() throws ParseException {
        logger.fine("|    | - Parsing address block");
        AddressBlock addressBlock = new AddressBlock();
        int ipVersion = Node.getNode().getIpVersion();
        int headLength = 0, tailLength, midLength, numAddresses, i;
        int headOctet = 0, tailOctet = 0;

        // parse number of entries
        numAddresses = buffer.get() & 0xff;
        if (numAddresses < 1) {
            throw new ParseException("Non-postive or zero addresses found in address "
                    + "block", buffer.position());
        }

        // parse head
        headOctet = buffer.get() & 0xff;
        if (headOctet < 0) {
            throw new ParseException("Negative head octet found in address block",
                    buffer.position());
        }
        // The upper seven bits give the head length. Bit 0 set means no tail octet follows and the
        // tail length is 0.
        headLength = headOctet >> 1;
        byte[] head = null;
        if (headLength != 0) {
            head = new byte[headLength];
            buffer.get(head);
        }

        // parse tail
        byte[] tail = null;
        if ((headOctet & 0x01) == 0) {
            tailOctet = buffer.get() & 0xff;
            // The upper seven bits give the tail length. Bit 0 is checked again when the addresses
            // are built.
            tailLength = tailOctet >> 1;
            if (tailLength > 0) {
                tail = new byte[tailLength];
                buffer.get(tail);
            } else if (tailLength < 0) {
                throw new ParseException("negative tail length", buffer.position());
            }
        } else {
            tailLength = 0;
        }

        // parse mid
        midLength = ipVersion - headLength - tailLength;
        byte[] mid = null;
        if (midLength > 0) {
            mid = new byte[midLength * numAddresses];
            buffer.get(mid);
        } else if (midLength < 0) {
            // A negative mid length means head and tail together are longer than an address.
            throw new ParseException("negative mid length", buffer.position());
        }

        /* build addresses list off of various parts */
        for (i = 0; i < numAddresses; i++) {
            byte[] bAddress = new byte[ipVersion];
            int pointer = 0;
            if (head != null) {
                for (int j = 0; j < head.length; j++) {
                    bAddress[pointer++] = head[j];
                }
            }
            if (mid != null) {
                // Address i takes mid octets from i*midLength up to, but not including,
                // (i+1)*midLength.
                for (int k = i * midLength; k < ((i * midLength) + midLength); k++) {
                    bAddress[pointer++] = mid[k];
                }
            }
            // With bit 0 of the tail octet set, the end of each address is filled with zeros
            // instead of copied from the tail.
            if ((tailOctet & 0x01) == 1) {
                while (pointer < ipVersion) {
                    bAddress[pointer++] = (byte) 0;
                }
            } else if (tail != null) {
                for (int j = 0; j < tail.length; j++) {
                    bAddress[pointer++] = tail[j];
                }
            }

            // TODO implement prefix when fragmentation of addressBlock heads and tails are created.

            try {
                InetAddress address = InetAddress.getByAddress(bAddress);
                logger.finer("|    |     - Found: " + address);
                // A duplicate rejects the whole packet. With no mid octets every address is the
                // same, so such a block can list only one address.
                if (addressBlock.getAddresses().contains(address)) {
                    throw new ParseException("Duplicate address found", buffer.position());
                }
                addressBlock.add(address);
            } catch (UnknownHostException e) {
                throw new ParseException("Malformed address", buffer.position());
            }
        }
        return addressBlock;
    }

    /**
     * Parse a TLV block.
     * This requires information from within the currently parsed message and will leave
     * the buffer position pointing just behind the end of the parsed TLV block.
     * @return the completely parsed TLV block
     */
    private TlvBlock parseTlvBlock() {
        logger.fine("|    | - Parsing TLV block");
        /* TODO error checking */
        ArrayList<Tlv> tlvs = new ArrayList<Tlv>();
        // The length counts only the octets after this field, and 0 gives an empty block.
        int tlvLength = buffer.getShort() & 0xFFFF;

        int readUntil = buffer.position() + tlvLength;

        while (buffer.position() < readUntil) {
            int b = buffer.get() & 0xFF;
            TlvTypes tlvType = null;
            // There is no break, so if two types share an octet the last one wins. An unknown
            // octet leaves the type null, and the TLV is still kept.
            for (TlvTypes t : TlvTypes.values()) {
                if (t.byteValue() == b) {
                    tlvType = t;
                }
            }
            if (tlvType == null) {
                logger.warning("TODO: Tlv type not found");
                // TODO: throw exception
            }
            int tlvSemantics = buffer.get() & 0xFF;

            Tlv tlv = new Tlv(tlvType);
            tlv.setSemantics(tlvSemantics);

            // bit 2 clear: indexes follow, one (covering just that index) when bit 3 is set
            if (((tlvSemantics >> 2) & 1) == 0) {
                tlv.setIndexStart(buffer.get() & 0xFF);
                if (((tlvSemantics >> 3) & 1) == 1) {
                    tlv.setIndexStop(tlv.getIndexStart());
                } else {
                    tlv.setIndexStop(buffer.get() & 0xFF);
                }
            }

            // bit 0 clear: a length field follows
            int length = 0;
            if ((tlvSemantics & 1) == 0) {
                // bit 1 selects a one- or two-octet length
                if (((tlvSemantics >> 1) & 1) == 0) {
                    length = buffer.get() & 0xFF;
                } else if (((tlvSemantics >> 1) & 1) == 1) {
                    length = buffer.getShort() & 0xFFFF;
                }
            }
            // bit 0 clear: a value follows
            if ((tlvSemantics & 1) == 0) {
                // A two-octet length allows values of up to 65535 octets, and a length of 0 gives
                // an empty value.
                byte[] value = new byte[length];
                buffer.get(value);
                tlv.setValue(value);
            }
            tlvs.add(tlv);
        }
        return new TlvBlock(tlvs);

    }
}
