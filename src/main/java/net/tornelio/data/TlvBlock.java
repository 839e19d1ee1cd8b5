/*
 * Groups TLVs and serializes them as a 2-byte length of the TLV bytes that follow, then each TLV
 * in list order.
 */
package net.tornelio.data;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class TlvBlock {
	private ArrayList<Tlv> tlvs;
	
	public TlvBlock(){
		tlvs = new ArrayList<Tlv>();
	}
	
	/**
	 * Keeps the caller's list itself, so later changes to it show up in this block.
	 */
	public TlvBlock(ArrayList<Tlv> tlvs){
		this.tlvs = tlvs;
	}
	
	public void add(Tlv tlv){
		tlvs.add(tlv);
	}
	
	public ArrayList<Tlv> getTlvs(){
		return tlvs;
	}
	
	/**
	 * An empty block gives two zero bytes.
	 */
	public byte[] getBytes(){
		ArrayList<byte[]> tlvBytes = new ArrayList<byte[]>();
		int size = 2; //for size of all TLVs
		for (Iterator<Tlv> iterator = tlvs.iterator(); iterator.hasNext(); ) {
			Tlv tlv = iterator.next();
			byte[] tlvB = tlv.getBytes();
			tlvBytes.add(tlvB);
			size += tlvB.length;
		}
		byte[] bytes = new byte[size];
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.putShort((short) (size-2)); // add the size of all tlvs
		
		for(byte[] tlvB : tlvBytes){
			byteBuffer.put(tlvB);
		}
		
		return bytes;
	}
}
