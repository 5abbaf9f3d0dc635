/*
 * Reads big-endian integers from byte arrays and signals short data with AvpDataException instead
 * of an index error.
 */
package com.ericsson.pps.diameter.rfcapi.util;

import com.ericsson.pps.diameter.rfcapi.base.avp.AvpDataException;

public final class ConversionHelper {
    private ConversionHelper() {
    }

    /**
     * The big-endian 32-bit value at offset.
     */
    public static int toInt(byte[] data, int offset) throws AvpDataException {
        // For example, offset 4 in a 6-byte array needs 8 bytes; since 6 < 8, it throws.
        if (data.length < offset + 4)
            throw new AvpDataException("No 32-bit value at " + offset + " in " + data.length + " bytes");
        // Masking with 0xff keeps a byte such as 0x80 from sign-extending over the higher bits.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }
}
