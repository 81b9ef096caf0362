package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.utils.tlv.TlvItem;

import java.util.List;

/**
 * This event is raised when an ONLINE_REVERSAL command is received.
 */
public class OnlineReversalEvent extends TransactionEvent {
	private byte[] data;
	private List<TlvItem> tlvItems;

	public OnlineReversalEvent(TransactionManager manager, byte[] data, List<TlvItem> tlvItems) {
		super(manager);
		this.data = data;
		this.tlvItems = tlvItems;
	}

	public OnlineReversalEvent(TransactionManager transactionManager, Exception error) {
		super(transactionManager, error);
	}

	/**
	 * Returns the list of TLV data that was received with this request.
	 */
	public List<TlvItem> getTlvItems() {
		return tlvItems;
	}

	/**
	 * Return the full, unparsed data that was received with this request.
	 */
	public byte[] getData() {
		return data;
	}

}
