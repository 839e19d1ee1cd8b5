/*
 * Holds one message's header fields, its message TLV block and parallel lists of address blocks
 * and their TLV blocks. It serializes them into one byte array padded to a multiple of four.
 * getBytes gets each block's bytes first so it can size the array before writing.
 */
package net.tornelio.data;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import net.tornelio.constants.MessageTypes;

public class Message {
	private static Logger logger = Logger.getLogger(Message.class.toString());
	private MessageTypes type;
	private int semantics;
	private InetAddress originatorAddress;
	private int hopLimit;
	private int hopCount;
	private int sequenceNumber;
	/**
	 * Starts empty, so a message with no message TLVs still writes the 2-byte zero-length block
	 * header.
	 */
	private TlvBlock messageTlvBlock = new TlvBlock();
	private ArrayList<AddressBlock> addressBlocks = new ArrayList<AddressBlock>();
	private ArrayList<TlvBlock> tlvBlocks = new ArrayList<TlvBlock>();
	private byte[] padding;
	
	public MessageTypes getType() {		
	    return type;		
	}
	
	public void setType(MessageTypes type) {
		this.type = type;
	}
	
	public ArrayList<AddressBlock> getAddressBlocks(){
		return addressBlocks;
	}
	
	public ArrayList<TlvBlock> getTlvBlocks(){
		return tlvBlocks;
	}
	
	public ArrayList<Tlv> getMessageTlvs(){
		return messageTlvBlock.getTlvs();
	}
	
	public InetAddress getOriginatorAddress() {
		return originatorAddress;
	}

	public void setOriginatorAddress(InetAddress inetAddress) {
		this.originatorAddress = inetAddress;
	}

	public void setMessageTlvBlock(TlvBlock tlvBlock){
		this.messageTlvBlock = tlvBlock;
	}
	
	public void addAddressBlock(AddressBlock addressBlock){
		addressBlocks.add(addressBlock);
	}
	
	public void addTlvBlock(TlvBlock tlvBlock){
		tlvBlocks.add(tlvBlock);
	}
	
	public void setSemantics(int semantics) {
		this.semantics = semantics;
	}
	
	public int getHopLimit() {
		return hopLimit;
	}
	public void setHopLimit(int hopLimit) {
		this.hopLimit = hopLimit;
	}
	public int getSequenceNumber() {
		return sequenceNumber;
	}
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	public int getHopCount() {
		return hopCount;
	}
	public void setHopCount(int hopCount) {
		this.hopCount = (byte) hopCount;
	}

	/**
	 * type and originatorAddress must be set first. Layout: type, semantics, 2-byte size,
	 * originator address, hop limit, hop count, 2-byte sequence number, message TLV block, then
	 * each address block followed by its TLV block, then padding.
	 */
	public byte[] getBytes(){
		byte[] messageTlvBytes = messageTlvBlock.getBytes();
		// 8 counts the fixed header fields: 1+1+2+1+1+2.
		int size = 8 +
		originatorAddress.getAddress().length +
		messageTlvBytes.length;
		
		if(addressBlocks.size() != tlvBlocks.size()){
			logger.warning("Not an even number of address and tlv blocks");
		}
		ArrayList<byte[]> addressBytes = new ArrayList<byte[]>();
		for (Iterator<AddressBlock> iterator = addressBlocks.iterator(); iterator.hasNext(); ){
			AddressBlock addressBlock = iterator.next();
			byte[] addressB = addressBlock.getBytes();
			addressBytes.add(addressB);
			size += addressB.length;
		}
		ArrayList<byte[]> tlvBytes = new ArrayList<byte[]>();
		for (Iterator<TlvBlock> iterator = tlvBlocks.iterator(); iterator.hasNext(); ) {
			TlvBlock tlvBlock = iterator.next();
			byte[] tlvB = tlvBlock.getBytes();
			tlvBytes.add(tlvB);
			size += tlvB.length;
		}
		padding = null; // none left from an earlier call
		// Example: an IPv4 originator and an empty message TLV block give 8+4+2 = 14 bytes, so 2
		// zero bytes pad it to 16.
		if(size % 4 != 0){
			padding  = new byte[4 - size % 4];
			size += padding.length;
			for(int i = 0; i < padding.length; i++){
				padding[i] = 0;
			}
		}
		byte[] bytes = new byte[size];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.put(type.byteValue());
		byteBuffer.put((byte) semantics);
		// The size field leaves out padding; in the example it is 14.
		byteBuffer.putShort((short) (size - (padding!=null ? padding.length:0)));
		byteBuffer.put(originatorAddress.getAddress());
		byteBuffer.put((byte) hopLimit);
		byteBuffer.put((byte) hopCount);
		byteBuffer.putShort((short) sequenceNumber);
		byteBuffer.put(messageTlvBytes);
		// Indexes both lists by the address block count, so every address block needs a TLV block
		// at the same index.
		for(int i = 0 ; i < addressBlocks.size(); i++){
			byteBuffer.put(addressBytes.get(i));
			byteBuffer.put(tlvBytes.get(i));
		}
		if(padding != null){
			byteBuffer.put(padding);
			logger.fine("Added "+padding.length + " byte(s) of padding");
		}
		return bytes;
	}
}
