package com.zalrotix.utils.bcd;

import com.google.common.base.Strings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import static java.util.Arrays.copyOfRange;
import static java.util.Calendar.DATE;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.YEAR;

public class BCD {

    /**
     * Method to convert a String to BCD
     * @param str: String to be converted
     * @return converted byte array
     */
    public static byte[] stringToBCD(String str) {
        int inLength = str.length();

        /* Fix the string length to make sure it can be split 50-50 */
        if (inLength % 2 != 0) {
            // An odd-length input gets a leading zero so the digits pair up. For example "123"
            // becomes "0123" and encodes as 0x01 0x23. An empty string gives an empty array.
            str = "0" + str;
        }

        final byte[] bytes = str.getBytes();
        final byte[] bcd = new byte[str.length() / 2];

        for (int i = 0; i < bcd.length; i++) {

            // The character at the even index fills the high nibble and the next character fills
            // the low nibble.
            int b = bytes[i+i] - '0';
            b = ((b << 4) & 0xF0);

            int c = bytes[i+i+1] - '0';
            c = (c & 0x0F);

            bcd[i] = (byte) (b | c);

        }

        return bcd;
    }

    /**
     * Convert a BigDecimal with arbitrary scale to a byte array
     * with the BCD representation. For example, 158,627 become 158,63
     * @param decimal Arbitrary BigDecimal
     * @param intLength Number of digits to left-pad with zeros (ignored if not positive)
     * @return The BCD representation
     */
    public static byte[] decimalToBCD(BigDecimal decimal, int intLength) {
        /* Set the decimal scale to 2 */
        if (decimal.scale() != 2) {
            // Rounds half up to two decimals, so 158.627 becomes 158.63 and is then encoded as the
            // digits 15863.
            decimal = decimal.setScale(2, RoundingMode.HALF_UP);
        }

        final String decimalString = decimal.toPlainString();

        /* Parsing */
        String intString = decimalString.replaceAll("\\.", "");
        if (intLength > 0) {
            // The padded width counts all digits, decimals included. padStart leaves strings that
            // are already long enough unchanged.
            intString = Strings.padStart(intString, intLength, '0');
        }

        return stringToBCD(intString);
    }

    public static byte[] decimalToBCD(BigDecimal decimal) {
        return decimalToBCD(decimal, 0);
    }

    public static byte[] integerToBCD(int integer, int intLength) {
        // For example, 42 with a width of 4 gives "0042", which encodes as 0x00 0x42.
        final String newStr = Strings.padStart(String.valueOf(integer), intLength, '0');
        return stringToBCD(newStr);
    }

    public static int bcdToInteger(byte[] bcd)
            throws NumberFormatException {
        final StringBuilder builder = new StringBuilder();

        // Each byte yields two decimal digits, high nibble first. For example 0x01 0x23 becomes
        // "0123", which parses as 123.
        for (byte hex : bcd) {
            final byte digit = (byte) ((hex & 0xF0) >>> 4);
            final byte c = (byte) (hex & 0x0F);

            builder.append(digit);
            builder.append(c);
        }

        // An empty array, or a value beyond int range, makes parseInt throw NumberFormatException.
        return Integer.parseInt(builder.toString());
    }

    public static Date bcdToDate(byte[] dateBcd) {
        // Layout: a 2-byte year, then one byte each for month, day, hour, minute and second. Bytes
        // after the seventh are ignored.
        if (dateBcd == null || dateBcd.length < 7) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance();
        // Clearing first keeps milliseconds and other fields at zero, so the result depends only
        // on these bytes and the default time zone.
        calendar.clear();
        calendar.set(YEAR, bcdToInteger(copyOfRange(dateBcd, 0, 2)));
        // Calendar months are zero-based, so a BCD month 0x12 is set as 11.
        calendar.set(MONTH, bcdToInteger(copyOfRange(dateBcd, 2, 3)) - 1);
        calendar.set(DATE, bcdToInteger(copyOfRange(dateBcd, 3, 4)));
        calendar.set(HOUR_OF_DAY, bcdToInteger(copyOfRange(dateBcd, 4, 5)));
        calendar.set(MINUTE, bcdToInteger(copyOfRange(dateBcd, 5, 6)));
        calendar.set(SECOND, bcdToInteger(copyOfRange(dateBcd, 6, 7)));
        return calendar.getTime();
    }
}
