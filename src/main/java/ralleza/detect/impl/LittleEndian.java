/*
 * Reads unsigned little-endian 8-, 16- and 32-bit values from a byte array at an offset, widening
 * each to a larger type.
 */
package ralleza.detect.impl;

/**
 * Unsigned little-endian reads from a byte array.
 */
final class LittleEndian {

    private LittleEndian() {
    }

    static short getUByte(byte[] data, int offset) {
        return (short) (data[offset] & 0xff);
    }

    static int getUShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
    }

    static long getUInt(byte[] data, int offset) {
        // Casting to long before the shift keeps a set bit 31 from turning the value negative.
        return getUShort(data, offset) | (long) getUShort(data, offset + 2) << 16;
    }

    static long getUInt(byte[] data) {
        return getUInt(data, 0);
    }
}
