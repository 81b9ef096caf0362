package com.zalrotix.utils.common;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Class containing some interesting methods for String manipulation
 */
public final class StringUtils {

    /**
     * Convert a HexString to a byte array
     */
    public static byte[] convertHexToBytes(String hexString) {
        // Rejects anything that is not alphanumeric. The decoder then throws
        // IllegalArgumentException for odd lengths or for letters outside A-F.
        if (!hexString.matches("[A-Za-z0-9]*")) {
            throw new IllegalArgumentException("Invalid hexadecimal string");
        }
        return BaseEncoding.base16().ignoreCase().decode(hexString);
    }

    /**
     * Convert an array of bytes into a HexString
     */
    public static String convertBytesToHex(byte[] value) {
        return BaseEncoding.base16().upperCase().encode(value);
    }

    public static String convertBytesToHex(byte[] value, String separator) {
        // The separator goes between bytes. For example {0x0A, 0x1B} with ":" gives "0A:1B".
        return BaseEncoding.base16().withSeparator(separator, 2).upperCase().encode(value);
    }

    /** Retrieve a String ending with a 0x00 byte from a ByteBuffer
     * and the 0x00 byte will be consumed. Returns null if the end of
     * the buffer is reached
     * @param byteBuffer buffer to read from
     * @return the piece of String, starting at the position of the buffer
     * and ending with the next 0x00 byte (excluded). Return null if end of buffer
     */
    public static String getNextString(ByteBuffer byteBuffer) {

        // 48 is only the initial capacity; longer strings still grow the stream.
        final ByteArrayOutputStream stringStream = new ByteArrayOutputStream(48);

        // Read until end of String or at end of buffer
        try {
            byte b;
            // get() advances the position, so the terminating 0x00 is consumed. If no terminator
            // comes before the limit, the bytes read so far are dropped and null is returned.
            while ((b = byteBuffer.get()) != 0x00) {
                stringStream.write(b);
            }

            // A 0x00 at the current position gives an empty string.
            return stringStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Impossible to decode UTF-8 here, return byte array as String
            return new String(stringStream.toByteArray());
        } catch (BufferUnderflowException e) {
            // End of buffer reached
            return null;
        }
    }
}
