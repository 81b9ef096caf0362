package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.transaction.commands.PinRequest;

import java.io.IOException;

/**
 * This event is raised when a PIN request is approved and the customer must
 * enter the PIN on the terminal's keypad.
 */
public class PinRequestEvent extends TransactionEvent {
	/**
	 * Null until a reply is sent; a cancel is recorded as the string "CANCEL".
	 */
	private String sentPin;

	public PinRequestEvent(TransactionManager transactionManager) {
		super(transactionManager);
	}

	public void sendCancel() throws IOException {
		this.sentPin = "CANCEL";
		this.getTransactionManager().send(PinRequest.getResponseCancel());
	}

	/**
	 * The PIN is recorded before sending, so it is kept even if the send throws.
	 */
	public void sendPin(String pinCode) throws IOException {
		this.sentPin = pinCode;
		this.getTransactionManager().send(PinRequest.getResponse(pinCode));
	}

	public String getSentPin() {
		return this.sentPin;
	}
}
