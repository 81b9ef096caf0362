package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.utils.tlv.TlvItem;

import java.util.List;

/**
 * This event is raised when delayed authorization data is received.
 */
public class DelayedAuthorizationEvent extends TransactionEvent {
    private byte[] data;
    private List<TlvItem> tlvItems;

    public DelayedAuthorizationEvent(TransactionManager manager, byte[] data,
                              List<TlvItem> tlvItems) {
        super(manager);
        this.data = data;
        this.tlvItems = tlvItems;
    }

    /**
     * Used when receiving or parsing failed; callers should check getError before reading data.
     */
    public DelayedAuthorizationEvent(TransactionManager manager, Exception exception) {
        super(manager, exception);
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
