/*
 * Checks the TLV parser, the length encoding and the comparator. It also checks the BCD
 * conversions of amounts, integers and dates, and the StringUtils hex and zero-ended string
 * helpers. Each test feeds in spaced hex and compares the result with hand-built values.
 */
package com.zalrotix.utils;

import com.zalrotix.utils.bcd.BCD;
import com.zalrotix.utils.common.StringUtils;
import com.zalrotix.utils.tlv.TlvException;
import com.zalrotix.utils.tlv.TlvItem;
import com.zalrotix.utils.tlv.TlvItemComparator;
import com.zalrotix.utils.tlv.TlvLength;
import com.zalrotix.utils.tlv.TlvParser;
import com.zalrotix.utils.tlv.TlvTag;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class UtilsTest {

    /**
     * Spaces in the hex are only for reading and are stripped before converting.
     */
    private static byte[] hex(String hex) {
        return StringUtils.convertHexToBytes(hex.replace(" ", ""));
    }

    private static TlvItem first(String hex) throws TlvException {
        return TlvParser.decode(hex(hex), 0).get(0);
    }

    @Test
    void decodesNestedTlvWithMultiByteTags() throws TlvException {
        // The 70 template's length 0x0D covers 9F02 (2+1+6 bytes) and 5A (1+1+2), 13 bytes in all,
        // so the 8A after it is a second top-level item.
        List<TlvItem> items = TlvParser.decode(hex("70 0D 9F02 06 000000001000 5A 02 1234 8A 02 3030"), 0);

        assertEquals(2, items.size());
        TlvItem template = items.get(0);
        assertTrue(template.getTag().isConstructed());
        assertEquals(13, template.getLength().getValue());
        List<TlvItem> children = template.getChildren();
        assertEquals("9F02", children.get(0).getTag().toHexString());
        assertEquals("000000001000", children.get(0).getValueHex());
        assertEquals("1234", children.get(1).getValueHex());
        assertFalse(items.get(1).getTag().isConstructed());
        assertEquals("3030", items.get(1).getValueHex());
    }

    @Test
    void decodesMultiByteLength() throws TlvException {
        byte[] data = new byte[3 + 200];
        data[0] = 0x5A;
        // 0x81 says one length byte follows, here 200, so the parser reads 200 value bytes.
        data[1] = (byte) 0x81;
        data[2] = (byte) 200;
        TlvItem item = TlvParser.decode(data, 0).get(0);

        assertEquals(200, item.getLength().getValue());
        assertTrue(item.getLength().isMultiByte());
        assertEquals(200, item.getValue().length);

        TlvLength length = TlvLength.fromValue(40000);
        // 40000 is 0x9C40, and fromValue writes it in four length bytes after 0x84 even though two
        // would do.
        assertArrayEquals(hex("8400009C40"), length.getBytes());
        assertEquals(40000, length.getValue());
    }

    @Test
    void rejectsTruncatedTagsAndLengths() {
        // A lone tag byte 1F says more tag bytes follow, and none do.
        assertThrows(TlvException.class, () -> TlvTag.fromBytes(hex("1F"), 0));
        // The length 5 claims more than the two bytes that are left.
        TlvException e = assertThrows(TlvException.class, () -> TlvParser.decode(hex("5A 05 1234"), 0));
        assertTrue(e.getMessage().contains("invalid length 5"), e.getMessage());
        // 0x85 announces five length bytes, but only four follow.
        assertThrows(TlvException.class, () -> TlvParser.decode(hex("5A 85 00000000"), 0));
    }

    @Test
    void comparesTlvByTagValueAndChildrenInAnyOrder() throws TlvException {
        TlvItem item = first("70 08 5A 02 1234 8A 02 3030");
        TlvItemComparator comparator = new TlvItemComparator();

        // Children match in any order, and TlvItem's equals and hashCode agree, as the HashSet
        // lookup shows.
        assertTrue(comparator.areEqual(item, first("70 08 8A 02 3030 5A 02 1234")));
        assertTrue(new HashSet<>(Arrays.asList(item)).contains(first("70 08 8A 02 3030 5A 02 1234")));
        assertFalse(comparator.areEqual(item, first("70 08 5A 02 1234 8A 02 3531")));
        // A missing child or a different template tag makes the items unequal.
        assertFalse(comparator.areEqual(item, first("70 04 5A 02 1234")));
        assertFalse(comparator.areEqual(item, first("71 08 5A 02 1234 8A 02 3030")));

        // Ignoring 8A with true skips its value, but a different length still counts; adding it
        // again with false drops that check too.
        comparator.addIgnoredTag(hex("8A"), true);
        assertTrue(comparator.areEqual(item, first("70 08 5A 02 1234 8A 02 3531")));
        assertFalse(comparator.areEqual(item, first("70 07 5A 02 1234 8A 01 30")));
        comparator.addIgnoredTag(hex("8A"), false);
        assertTrue(comparator.areEqual(item, first("70 07 5A 02 1234 8A 01 30")));
    }

    @Test
    void convertsBcdAmountsAndIntegers() {
        // Amounts are rounded to two decimals, so 12.345 becomes 12.35, then written in cents as
        // 12 digits. 1 becomes 100 cents in two bytes.
        assertArrayEquals(hex("000000001235"), BCD.decimalToBCD(new BigDecimal("12.345"), 12));
        assertArrayEquals(hex("0100"), BCD.decimalToBCD(BigDecimal.ONE));
        assertArrayEquals(hex("0978"), BCD.integerToBCD(978, 4));
        // An odd number of digits is padded with a leading zero.
        assertArrayEquals(hex("0123"), BCD.stringToBCD("123"));
        assertEquals(20261210, BCD.bcdToInteger(hex("20261210")));
    }

    @Test
    void convertsBcdDates() {
        Calendar calendar = new GregorianCalendar(2026, Calendar.DECEMBER, 10, 20, 15, 59);
        // Seven BCD bytes are read as year, month, day, hour, minute and second. The Calendar
        // month constant is zero-based yet matches the BCD month.
        assertEquals(calendar.getTime(), BCD.bcdToDate(hex("20261210201559")));
        // Six bytes, which lack the seconds, give null.
        assertNull(BCD.bcdToDate(hex("202612102015")));
    }

    @Test
    void convertsHexAndReadsZeroEndedStrings() {
        // Output hex is upper case; input accepts either case but no separators.
        assertEquals("0A-FF-10", StringUtils.convertBytesToHex(new byte[]{0x0A, (byte) 0xFF, 0x10}, "-"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, StringUtils.convertHexToBytes("0AFF"));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, StringUtils.convertHexToBytes("0aff"));
        assertThrows(IllegalArgumentException.class, () -> StringUtils.convertHexToBytes("0A-FF"));

        ByteBuffer buffer = ByteBuffer.wrap("abc\0de\0f".getBytes());
        // Each call reads up to the next zero byte and consumes it; the trailing f has no zero
        // after it, so the third call gives null.
        assertEquals("abc", StringUtils.getNextString(buffer));
        assertEquals("de", StringUtils.getNextString(buffer));
        assertNull(StringUtils.getNextString(buffer));
    }
}
