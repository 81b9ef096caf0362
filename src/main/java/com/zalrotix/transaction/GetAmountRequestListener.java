/*
 * Bridges dispatcher events to the manager for amount requests: handle casts the incoming object
 * to GetAmountRequest and calls notifyGetAmountRequested, and does nothing else.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.GetAmountRequest;

final class GetAmountRequestListener implements DispatcherListener {
    private final TransactionManager manager;

    private GetAmountRequestListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        // The request's mustAskAmount and mustAskAmountOther flags travel with the command object
        // itself.
        manager.notifyGetAmountRequested((GetAmountRequest) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new GetAmountRequestListener(manager);
    }
}
