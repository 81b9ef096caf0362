package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;

import java.util.Date;

/**
 * This is the base class for all objects raised by
 * <code>TransactionManager</code> to notify the client of transaction related
 * events or data.
 */
public abstract class TransactionEvent {
	private Date date;
	private TransactionManager transactionManager;
	private Exception error;
	private Byte kernelId;

	/**
	 * The manager must not be null, because the current kernel ID is read from it here. Later
	 * kernel changes do not change this value.
	 */
	protected TransactionEvent(TransactionManager transactionManager) {
		this.transactionManager = transactionManager;
		this.kernelId = transactionManager.getCurrentKernelId();
		this.date = new Date();
	}

	protected TransactionEvent(TransactionManager transactionManager, Exception error) {
		// Chains to the other constructor, so error events also get a date and a kernel ID.
		this(transactionManager);
		this.error = error;
	}

	/**
	 * Protected, so only subclasses can send replies through the manager.
	 */
	protected TransactionManager getTransactionManager() {
		return this.transactionManager;
	}

	/**
	 * Returns the date and time when the transaction event was created.
	 */
	public Date getDate() {
		return this.date;
	}

	/**
	 * Returns an exception with details of an error that occurred and generated
	 * the event.
	 */
	public Exception getError() {
		return this.error;
	}

	/**
	 * Returns the ID of the kernel that was current when the event was created.
	 */
	public Byte getKernelId() {
		return kernelId;
	}

	/**
	 * Returns the name of the event type (the class name without the "Event"
	 * suffix), or "UNKNOWN" for other classes.
	 */
	public String getType() {
		// Matches exact classes only: a subclass of any of these returns "UNKNOWN", and each new
		// event class must be added here.
		Class<?> cls = this.getClass();
		if (cls == DisplayMenuRequestEvent.class)
			return "DisplayMenuRequest";
		if (cls == DisplayTextRequestEvent.class)
			return "DisplayTextRequest";
		if (cls == NotifyKernelIdEvent.class)
			return "NotifyKernelId";
		if (cls == OnlineRequestEvent.class)
			return "OnlineRequest";
		if (cls == OutcomeReceivedEvent.class)
			return "OutcomeReceived";
		if (cls == PinRequestEvent.class)
			return "PinRequest";
		if (cls == ReceiptDataEvent.class)
			return "ReceiptData";
		if (cls == TransactionFinishedEvent.class)
			return "TransactionFinished";
		if (cls == TransactionStartedEvent.class)
			return "TransactionStarted";
		if (cls == TransactionTimedOutEvent.class)
			return "TransactionTimedOut";
		if (cls == GetAmountRequestEvent.class)
			return "GetAmountRequest";
		if (cls == OnlineReversalEvent.class)
			return "OnlineReversal";
		if (cls == DelayedAuthorizationEvent.class)
			return "DelayedAuthorization";
		if (cls == DekRequestEvent.class)
			return "DekRequest";
		return "UNKNOWN";
	}
}
