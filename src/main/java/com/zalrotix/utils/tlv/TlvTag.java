package com.zalrotix.utils.tlv;

import com.zalrotix.utils.common.StringUtils;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;

@SuppressWarnings("WeakerAccess")
public final class TlvTag implements Serializable {

    private final byte[] bytes;

    public static TlvTag fromBytes(byte[] buffer, int offset) throws TlvException {
        Preconditions.checkNotNull(buffer, "data cannot be null");
        Preconditions.checkElementIndex(offset, buffer.length, "offset out of range");
        if (buffer.length < offset + 1) {
            throw new TlvException("TlvTag parsing error: empty data.");
        }
        int tagLength = 0;
        boolean isMultiByte = false;

        // For example, 0x9F 0x81 0x01 is one 3-byte tag. 0x9F continues because its low five bits
        // are all set, 0x81 continues because its high bit is set, and 0x01 ends the tag.
        while (offset + tagLength < buffer.length) {
            byte b = buffer[offset + tagLength];
            tagLength++;

            /* In case it is not the first byte, it is more simple to parse
             * Indeed, if the MSB is set, it means this byte is not the last
             * of the tag
             */
            if (tagLength != 1 && (b >> 7) != 0x00) {
                continue;
            }

            /* But obviously in the first byte, if the 5 LSB are all set, this
             * indicates that more bytes are involved in the tag
             */
            if (tagLength == 1 && (b & 0x1F) == 0x1F) {
                isMultiByte = true;
                continue;
            }

            // Tag end
            break;
        }

        /*
         * Last byte must not have the MSB set if tag is multibyte
         */
        if (isMultiByte && (tagLength == 1 || (buffer[offset + tagLength - 1] >> 7) != 0x00)) {
            // Reached when the data ends after 0x9F, or after a continuation byte such as 0x9F
            // 0x81.
            throw new TlvException("TlvTag parsing error: expecting one more tag byte, not enough data.");
        }

        return new TlvTag(Arrays.copyOfRange(buffer, offset, offset + tagLength));
    }

    TlvTag(byte[] data) {
        this.bytes = data;
    }

    /**
     * 0xD4 counts as constructed even though its 0x20 bit is clear.
     */
    public final boolean isConstructed() {
        //Bit 6 indicates whether Primitive or Constructed
        return bytes[0] == (byte) 0xd4 || (bytes[0] & 0x20) == 0x20;
    }

    public final boolean isNull() {
        // A single 0x00 byte; TlvParser uses it as a terminator.
        return bytes.length == 1 && bytes[0] == 0x00;
    }

    public final TlvClass getTlvClass() {
        //Bit 8-7 determine the tag class
        BitSet bitSet = BitSet.valueOf(bytes);
        // BitSet.valueOf numbers bits from the low end of the first byte, so indexes 7 and 6 are
        // its two high bits. For example, 0x9F is Context.
        if (!bitSet.get(7) && !bitSet.get(6)) {
            return TlvClass.Universal;
        } else if (!bitSet.get(7) && bitSet.get(6)) {
            return TlvClass.Application;
        } else if (bitSet.get(7) && !bitSet.get(6)) {
            return TlvClass.Context;
        } else {
            return TlvClass.Private;
        }
    }

    public final int getSize() {
        return bytes.length;
    }

    public final byte[] getBytes() {
        return bytes;
    }

    public String toString() {
        return String.format("TlvTag(%s)", toHexString());
    }

    public String toHexString() {
        return StringUtils.convertBytesToHex(bytes);
    }

    public boolean equals(Object obj) {
        // Content equality, matching hashCode, lets tags serve as HashMap keys.
        return (obj instanceof TlvTag && Arrays.equals(((TlvTag) obj).bytes, bytes));
    }

    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
