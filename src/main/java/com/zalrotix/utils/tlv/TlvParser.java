/*
 * Decodes consecutive TLV items from offset to the end of data, in input order. Each pass reads a
 * tag and a length, checks the length, copies the value and moves index past all three;
 * constructed items decode that copy from zero. A single 0x00 tag ends the loop.
 */
package com.zalrotix.utils.tlv;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class TlvParser {

    public static List<TlvItem> decode(byte[] data, final int offset) throws TlvException {
        final List<TlvItem> result = new LinkedList<>();
        int index = offset;

        TlvTag tag;
        while (index < data.length && (tag = TlvTag.fromBytes(data, index)) != null && !tag.isNull()) {
            index += tag.getSize();

            TlvLength length = TlvLength.fromBytes(data, index);
            index += length.getSize();

            // A four-byte length with its top bit set comes out negative; with 12 bytes and index
            // 5, 7 remain, so length 8 throws.
            if (length.getValue() < 0 || length.getValue() > data.length - index) {
                throw new TlvException("TLV parsing error: invalid length " + length.getValue()
                        + ", " + (data.length - index) + " bytes remaining");
            }

            byte[] value = Arrays.copyOfRange(data, index, index + length.getValue());
            index += length.getValue();

            if (tag.isConstructed()) {
                result.add(new TlvItem(tag, length, value, decode(value, 0)));
            } else {
                result.add(new TlvItem(tag, length, value));
            }
        }

        return result;
    }

}
