package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;

/**
 * This event is raised when the transaction times out.
 */
public class TransactionTimedOutEvent extends TransactionEvent {
	
	public TransactionTimedOutEvent(TransactionManager transactionManager) {
		super(transactionManager);
	}
}
