package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.transaction.commands.OnlineRequest;
import com.zalrotix.utils.tlv.TlvItem;

import java.io.IOException;
import java.util.List;

/**
 * This event is raised when an ONLINE_REQUEST command is received and the
 * client must respond. Shortcut methods are available for the standard
 * responses.
 */
public class OnlineRequestEvent extends TransactionEvent {
	private byte[] data;
	private List<TlvItem> tlvItems;
	/**
	 * Null until one of the send methods is called; it holds the last response data sent.
	 */
	private byte[] response;

	public OnlineRequestEvent(TransactionManager manager, byte[] data, List<TlvItem> tlvItems) {
		super(manager);
		this.data = data;
		this.tlvItems = tlvItems;
	}

	/**
	 * Used when the request could not be received or parsed, so there is nothing to answer from.
	 */
	public OnlineRequestEvent(TransactionManager transactionManager, Exception error) {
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

	/**
	 * Sends a custom response data towards the reader, as requested by this
	 * event.
	 * 
	 * @param data
	 *            The custom data to send in the reply
	 * @throws IOException
	 */
	public void sendCustom(byte[] data) throws IOException {
		// Recorded before sending, so getResponse returns the data even if the send throws.
		this.response = data;
		this.getTransactionManager().send(OnlineRequest.getResponseCustom(data));
	}

	/**
	 * Sends the constant value <code>OnlineRequest.ACCEPTED</code>
	 * towards the reader, as requested by this event.
	 * 
	 * @throws IOException
	 */
	public void sendApproved() throws IOException {
		// The shortcuts reuse the custom path with fixed constants, so the reader gets the same
		// kind of reply as from sendCustom.
		this.response = OnlineRequest.ACCEPTED;
		this.getTransactionManager().send(OnlineRequest.getResponseCustom(this.response));
	}

	/**
	 * Sends the constant value
	 * <code>OnlineRequest.DECLINED</code> towards the reader, as
	 * requested by this event.
	 * 
	 * @throws IOException
	 */
	public void sendDeclined() throws IOException {
		this.response = OnlineRequest.DECLINED;
		this.getTransactionManager().send(OnlineRequest.getResponseCustom(this.response));
	}

	/**
	 * Sends the constant value
	 * <code>OnlineRequest.UNABLE</code> towards the reader, as
	 * requested by this event.
	 * 
	 * @throws IOException
	 */
	public void sendUnableToGoOnline() throws IOException {
		this.response = OnlineRequest.UNABLE;
		this.getTransactionManager().send(OnlineRequest.getResponseCustom(this.response));
	}

	/**
	 * Returns the data array containing the value sent in response to this
	 * request
	 */
	public byte[] getResponse() {
		return this.response;
	}
}
