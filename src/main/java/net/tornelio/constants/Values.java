/*
 * Named constants, each narrowed to one byte; Tlv.setValue(Values) stores one as a single-byte TLV
 * value.
 */
package net.tornelio.constants;

public enum Values {
	WILL_NEVER (0), WILL_LOW (1), WILL_DEFAULT (3), WILL_HIGH (6), WILL_ALWAYS (7),
	HEARD (30), SYMMETRIC (20), LOST(10), L_HOLD_TIME(6), HELLO_INTERVAL(2), REFRESH_INTERVAL(2), TC_INTERVAL(5), TRUE(1);
	
	private final byte value;
	private Values(int value) {
		this.value = (byte)value;
	}
	public byte byteValue(){
		return value;
	}
}
