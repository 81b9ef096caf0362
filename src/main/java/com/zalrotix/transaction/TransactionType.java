/*
 * Lists the transaction types, each pairing a one-byte numeric code with a display name, and can
 * return every type as a formatted string.
 */
package com.zalrotix.transaction;

/**
 * Transaction type.
 */
public enum TransactionType {

    PURCHASE(0x00, "Purchase"),
    CASH(0x01, "Cash"),
    CASHBACK(0x09, "Cashback"),
    MANUAL_CASH(0x12, "Manual Cash"),
    CASH_DISBURSEMENT(0x17, "Cash Disbursement"),
    REFUND(0x20, "Refund"),
    CASH_DEPOSIT(0x21, "Cash deposit"),
    INVALID(0x88, "Invalid");

    private int value;
    private String visualName;

    /**
     * Returns all transaction types names as String array.
     */
    public static String[] getStringValues() {
        String[] strValues = new String[values().length];
        for (int i = 0; i < strValues.length; i++) {
            // Each entry comes from toString, so PURCHASE yields "00 Purchase" and REFUND yields
            // "20 Refund", in declaration order.
            strValues[i] = values()[i].toString();
        }
        return strValues;
    }

    private TransactionType(int value, String visualName) {
        this.value = value;
        this.visualName = visualName;
    }

    /**
     * Returns transaction type as integer value.
     */
    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        // %02X prints the code as two uppercase hex digits, so CASH_DEPOSIT becomes "21 Cash
        // deposit" and INVALID becomes "88 Invalid".
        return String.format("%02X %s", value, visualName);
    }

}
