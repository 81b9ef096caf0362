package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;

/**
 * This event is raised when the reader sends a RECEIPT_DATA command. The reader may
 * send the data for a number of transaction receipts, each containing multiple lines
 * of data that is printable or displayable as text.
 */
public class ReceiptDataEvent extends TransactionEvent {

    /**
     * Each event carries a single receipt line; a receipt spread over several lines arrives as
     * several events.
     */
    public String receiptLine;

    public ReceiptDataEvent(TransactionManager transactionManager, String receiptLine) {
        super(transactionManager);
        this.receiptLine = receiptLine;
    }

    /**
     * Gets the receipt data, to be printed on the terminal's display or printer.
     */
    public String getReceiptLine() {
        return receiptLine;
    }
}
