package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.transaction.commands.GetAmountRequest;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * This event is raised when the reader sends the GET_AMOUNT_REQUEST command,
 * requesting for transaction amount values. Whether or not to send the amount
 * values is up to the client.
 */
public class GetAmountRequestEvent extends TransactionEvent {
	/**
	 * Both stay null until sendAmounts succeeds, so null means nothing was sent.
	 */
	private BigDecimal sentAmount;
	private BigDecimal sentAmountOther;
	private boolean askAmount;
	private boolean askAmountOther;

	public GetAmountRequestEvent(TransactionManager transactionManager, boolean askAmount, boolean askAmountOther) {
		super(transactionManager);
		this.askAmount = askAmount;
		this.askAmountOther = askAmountOther;
	}

	/**
	 * Sends first and records afterwards, so a failed send leaves the recorded amounts unchanged.
	 */
	public void sendAmounts(BigDecimal amount, BigDecimal amountOther) throws IOException {
		this.getTransactionManager().send(GetAmountRequest.getResponse(amount, amountOther));
		this.sentAmount = amount;
		this.sentAmountOther = amountOther;
	}

	public BigDecimal getSentAmount() {
		return sentAmount;
	}

	public BigDecimal getSentAmountOther() {
		return sentAmountOther;
	}

	/**
	 * Tells the client which amounts the reader asked for; sendAmounts does not check these flags.
	 */
	public boolean mustAskAmount() {
		return askAmount;
	}

	public boolean mustAskAmountOther() {
		return askAmountOther;
	}
}
