package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.utils.tlv.TlvItem;

import java.util.Date;
import java.util.List;

/**
 * This event is raised when a transaction finishes successfully or with error.
 */
public class TransactionFinishedEvent extends TransactionEvent {
	private int status;
	private Date transactionDate;
	private Byte schemeId;
	private List<TlvItem> tlvItems;

	public TransactionFinishedEvent(TransactionManager transactionManager, int status, Date dateTime, Byte schemeId,
			List<TlvItem> tlvItems) {
		super(transactionManager);
		this.status = status;
		this.transactionDate = dateTime;
		this.schemeId = schemeId;
		this.tlvItems = tlvItems;
	}

	/**
	 * After an error, status is 0 and the date, scheme ID and TLV list are null, so check getError
	 * before trusting status.
	 */
	public TransactionFinishedEvent(TransactionManager transactionManager, Exception error) {
		super(transactionManager, error);
	}

	/**
	 * Returns the status code by which the event was finished.
	 */
	public int getStatus() {
		// The value is passed in from the reader as given; this class does not interpret it.
		return this.status;
	}

	/**
	 * Returns the date/time that was reported by the reader as the date/time of
	 * the transaction (if known).
	 */
	public Date getTransactionDate() {
		return this.transactionDate;
	}

	/**
	 * Returns the ID of the payment scheme that was used in the transaction (if
	 * known).
	 */
	public Byte getSchemeId() {
		return this.schemeId;
	}

	/**
	 * May contain transaction datum returned on transaction finish. Can be
	 * null.
	 */
	public List<TlvItem> getTlvItems() {
		return this.tlvItems;
	}
}
