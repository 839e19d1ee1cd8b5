package net.tornelio.utils;

public class Mantissa {

    private static final double C = 1.0/16;

    /**
     * Convert a byte encoded mantissa value into a long.
     *
     * @param encoded the encoded value as a byte.
     * @return the encoded as a nanosecond value.
     */
    public static final long decode(final byte encoded) {
        // Value is C*(1+a/16)*2^b seconds, a the high nibble and b the low one; masking discards
        // the byte's sign extension.
        return ((long) (C * (1 + ((encoded >> 4) & 0x0f)/16.0)
                * Math.pow(2,encoded & 0x0f)*1000000000));
    }

    /**
     * Encode a double representing a value in seconds into a byte representing
     * a number of nanoseconds in mantissa-exponent format.
     *
     * @param value   the value to encode (in seconds).
     * @return the byte encoding of the value.
     */
    public static final byte encode(final double value) {
        int exponent = 0;
        // Ends with exponent the largest where C*2^exponent <= value; 1.0 s gives exponent 4,
        // mantissa 0, byte 0x04.
        while( value / C >= Math.pow(2,exponent)) {
            exponent++;
        }
        exponent--;
        int mantissa = (int)Math
                .ceil(16 * ((value / (C * Math.pow(2,exponent))) - 1));
        // Rounding up can reach 16, which carries into the next exponent.
        if( mantissa == 16 ) {
            mantissa = 0;
            exponent++;
        }
        return (byte) ((mantissa << 4) | exponent);
    }

}
