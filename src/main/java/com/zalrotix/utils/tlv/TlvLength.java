package com.zalrotix.utils.tlv;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * BER-style length field. bytes holds the full encoding, including the first byte, and value holds
 * the decoded length.
 */
@SuppressWarnings("WeakerAccess")
public final class TlvLength implements Serializable {

    private final byte[] bytes;
    private final int value;

    public static TlvLength fromBytes(byte[] buffer, int offset) throws TlvException {
        Preconditions.checkNotNull(buffer);
        // An offset equal to the buffer length passes here and then fails below as a TlvException.
        // A larger offset throws IndexOutOfBoundsException.
        Preconditions.checkPositionIndex(offset, buffer.length);

        if (buffer.length < offset + 1) { // Min length is 1 byte
            throw new TlvException("TLV Length parsing error: no data to parse");
        }

        /* First checking if the description is on one byte
         * If the byte's MSB is not set, this means we are in the "one-byte" situation
         */
        final boolean isMultiByte = (buffer[offset] & 0x80) == 0x80;
        // A first byte from 0x00 to 0x7F is itself the length.
        if (!isMultiByte) { // The length is on 1 byte and the byte is the value
            return new TlvLength(Arrays.copyOfRange(buffer, offset, offset + 1));
        }

        /* The MSB is set, the other 7 bits will contain the number of bytes
         * containing the size (max 4, + this first byte)
         */
        final int nbValueBytes = buffer[offset] & 0x7F;
        // For example, 0x82 announces two more bytes. More than four cannot fit in an int.
        if (nbValueBytes > Integer.BYTES) {
            throw new TlvException("TLV Length parsing error: invalid first byte (size): " + nbValueBytes);
        }
        if (buffer.length < offset + nbValueBytes + 1) {
            throw new TlvException("TLV Length parsing error: not enough data, need " + nbValueBytes + " bytes");
        }

        // The first byte is kept, so getSize counts it when the parser advances past the length.
        return new TlvLength(Arrays.copyOfRange(buffer, offset, offset + nbValueBytes + 1));
    }

    public static TlvLength fromValue(int length) {
        // Zero and negative lengths are rejected.
        Preconditions.checkArgument(length > 0);
        if (length <= Byte.MAX_VALUE) {
            return new TlvLength(new byte[]{(byte) length});
        } else if (length <= Short.MAX_VALUE) {
            // For example, 200 becomes 0x82 0x00 0xC8.
            return new TlvLength(
                    ByteBuffer.allocate(3)
                            .put((byte) 0x82)
                            .putShort((short) length)
                            .array());
        } else { // on 4 bytes
            // For example, 40000 becomes 0x84 0x00 0x00 0x9C 0x40.
            return new TlvLength(
                    ByteBuffer.allocate(5)
                            .put((byte) 0x84)
                            .putInt(length)
                            .array());
        }
    }

    private TlvLength(byte[] bytes) {
        this.bytes = bytes;

        // isMultiByte reads bytes, so the assignment above must come first.
        if (isMultiByte()) {
            final ByteBuffer buf = ByteBuffer.allocate(4);
            // Left-pads to four bytes using the count in the first byte. For example, 0x82 0x01
            // 0x00 gives 00 00 01 00, which is 256.
            byte[] zeros = new byte[4 - (bytes[0] & 0x7F)];
            buf.put(zeros); // add some zeros if stored on less than 4 bytes
            buf.put(bytes, 1, bytes.length - 1); // add value, not first byte
            // Flip so getInt reads from the start of the buffer.
            buf.flip();
            value = buf.getInt();
        } else {
            // This is 0 to 127 whenever the high bit is clear.
            value = bytes[0];
        }
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public final boolean isMultiByte() {
        return getSize() > 1;
    }

    public final int getSize() {
        return bytes.length;
    }

    public final int getValue() {
        return value;
    }

}
