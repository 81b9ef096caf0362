package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;

/**
 * This event is raised when a transaction has started.
 */
public class TransactionStartedEvent extends TransactionEvent {

	public TransactionStartedEvent(TransactionManager transactionManager) {
		super(transactionManager);
	}
}
