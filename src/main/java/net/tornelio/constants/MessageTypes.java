/*
 * Message type codes; byteValue is the byte Message.getBytes writes first.
 */
package net.tornelio.constants;

public enum MessageTypes {
	HELLOV2 (5), TCV2 (6);
	
	private final byte value;
	private MessageTypes(int value){
		this.value = (byte)value;
	}
	public byte byteValue(){
		return value;
	}
}
