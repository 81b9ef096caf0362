/*
 * Passes each NotifyKernelId command from the dispatcher to
 * TransactionManager.notifyKernelIdReceived, holding only the manager reference given to the
 * static of factory.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.NotifyKernelId;

final class NotifyKernelIdListener implements DispatcherListener {
    private final TransactionManager manager;

    private NotifyKernelIdListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        // The kernel id is not read here; the whole command goes on to the manager.
        manager.notifyKernelIdReceived((NotifyKernelId) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new NotifyKernelIdListener(manager);
    }
}
