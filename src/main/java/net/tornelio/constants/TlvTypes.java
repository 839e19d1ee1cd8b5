/*
 * TLV type codes; byteValue gives the type byte that Tlv.getBytes writes at the start of each TLV.
 */
package net.tornelio.constants;

public enum TlvTypes {
	WILLINGNESS (2), VALIDITY_TIME(35), INTERVAL_TIME(30), LINK_STATUS(5), OTHER_IF(9), MPR(50), CONTENT_SEQ_NO(60), PREFIX_LENGTH(70), GATEWAY(80);
	
	private final byte value;
	private TlvTypes(int value) {
		this.value = (byte)value;
	}
	public byte byteValue(){
		return value;
	}
}
