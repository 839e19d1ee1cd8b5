/*
 * One TLV whose semantics bits decide which index and length fields getBytes writes before the
 * value. Bit 0 drops the value, bit 1 uses a 2-byte length, bit 2 drops the indices, and bit 3
 * keeps only indexStart.
 */
package net.tornelio.data;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

import net.tornelio.constants.TlvTypes;
import net.tornelio.constants.Values;

public class Tlv {
	private static Logger logger = Logger.getLogger(Tlv.class.toString());
	private TlvTypes type;
	private int semantics;
	private int indexStart;
	private int indexStop;
	private byte[] value;
	
	public Tlv(TlvTypes type){
		this.type = type;
	}
	
	public int getSemantics() {
		return semantics;
	}
	public void setSemantics(int semantics) {
		this.semantics = semantics;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}
	/**
	 * Each setValue replaces the whole value; the two one-byte forms give a value of length 1.
	 */
	public void setValue(Values value) {
		this.value = new byte[1];
		this.value[0] = value.byteValue();
	}
	public void setValue(byte value) {
		this.value = new byte[1];
		this.value[0] = value;
	}
	public TlvTypes getType() {
		return type;
	}

	public int getIndexStart() {
		return indexStart;
	}

	public void setIndexStart(int indexStart) {
		this.indexStart = indexStart;
	}

	public int getIndexStop() {
		return indexStop;
	}

	public void setIndexStop(int indexStop) {
		this.indexStop = indexStop;
	}

	/**
	 * Sizing and writing use the same bit tests, so the combinations flagged as illegal write no
	 * value or no index fields in both steps. Example: semantics 0 with a 1-byte value gives 6
	 * bytes (type, semantics, indexStart, indexStop, length 1, value), while semantics 4 gives 4
	 * bytes.
	 */
	public byte[] getBytes(){
		logger.finest("Getting bytes from Tlv");
		logger.finest("Tlv type: "+ type);
		logger.finest("Semantics: "+ semantics);
		int size = 2;
		if((semantics & 1) == 0 && (semantics>>1 & 1) == 0){
			// value must be non-null whenever a length is written.
			size += 1 + value.length;
		}else if ((semantics & 1) == 1 && (semantics>>1 & 1) == 0){
			logger.finest("  -novalue");
		}else if ((semantics & 1) == 0 && (semantics>>1 & 1) == 1){
			logger.finest("  -extended");
			size += 2 + value.length;
		}else{
			logger.warning("Illegal combination of extended and novalue!");
		}
		if((semantics>>2 & 1) == 0 && (semantics>>3 & 1) == 0){
			size += 2;
		}else if ((semantics>>2 & 1) == 0){
			logger.finest("  -singleindex");
			size += 1;
		}else if ((semantics>>2 & 1) == 1 && (semantics>>3 & 1) == 0){
			logger.finest("  -noindex");
		}else{
			logger.warning("Illegal combination of noindex and singleindex");
		}
		if((semantics>>4 & 1) == 1){
			logger.warning("TODO: multivalue TLVs");
		}
		byte[] bytes = new byte[size];
		logger.finest("Bytes size: " + size);
		ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
		byteBuffer.put(type.byteValue());
		byteBuffer.put((byte) semantics);
		if( (semantics>>2 & 1) == 0 && (semantics>>3 & 1) == 0 ){
			byteBuffer.put((byte) indexStart);
			byteBuffer.put((byte) indexStop);
		}else if ((semantics>>2 & 1) == 0){
			byteBuffer.put((byte) indexStart);
		}
		if((semantics & 1) == 0 && (semantics>>1 & 1) == 0){
			byteBuffer.put((byte) value.length);
			byteBuffer.put(value);
		}else if((semantics & 1) == 0 && (semantics>>1 & 1) == 1){
			byteBuffer.putShort((short) value.length);
			byteBuffer.put(value);
		}
		
		if(byteBuffer.position() != bytes.length){
			logger.severe("ERROR: position != bytes.length");
		}
		return bytes;
	}

	/**
	 * With bit 2 set the TLV covers every address; otherwise index must lie in
	 * indexStart..indexStop inclusive, even when only indexStart is written.
	 */
	public boolean isValidForAddress(int index) {
		boolean valid = false;
		if((semantics>>2 & 1) == 1){ // if noIndex bit is set
			valid = true;
		}else if(indexStart <= index && index <= indexStop){
			valid = true;
		}
		return valid;
	}
}
