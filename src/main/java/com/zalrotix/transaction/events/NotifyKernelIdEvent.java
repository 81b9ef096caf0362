package com.zalrotix.transaction.events;

import com.zalrotix.transaction.TransactionManager;

/**
 * This event is raised when the NOTIFY_KERNEL_ID command is received. This
 * notification can be ignored if the client does not need it.
 */
public class NotifyKernelIdEvent extends TransactionEvent {

	public NotifyKernelIdEvent(TransactionManager transactionManager) {
		super(transactionManager);
	}

}
