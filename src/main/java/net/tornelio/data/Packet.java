/*
 * Serializes a list of messages behind a 4-byte header: two zero bytes, then the low 16 bits of
 * the sequence number. Each message's bytes are appended in list order.
 */
package net.tornelio.data;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class Packet {
	private static final int zero = 0;
	private static final int reserved = 0;
	private int sequenceNumber;
	private ArrayList<Message> messages;
	
	public Packet(ArrayList<Message> messages) {
		this.messages = messages;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	
	/**
	 * Builds every message's bytes before allocating, to know the total size. An empty list gives
	 * just the 4-byte header, and messages of 16 and 20 bytes give 40.
	 */
	public byte[] getBytes(){
		int size = 4; // packet header
		ArrayList<byte[]> messageBytes = new ArrayList<byte[]>();
		for (Iterator<Message> iterator = messages.iterator(); iterator.hasNext(); ) {
			Message message = iterator.next();
			byte[] bytes = message.getBytes();
			messageBytes.add(bytes);
			size += bytes.length;
		}
		
		byte[] bytes = new byte[size];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.put((byte) reserved);
		byteBuffer.put((byte) zero);
		byteBuffer.putShort((short) sequenceNumber);
		
		for(byte[] messageB : messageBytes){
			byteBuffer.put(messageB);
		}
		return bytes;
	}
}
