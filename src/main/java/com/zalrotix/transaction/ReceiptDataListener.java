/*
 * Delivers each ReceiptData command from the dispatcher to the manager's notifyReceiptDataReceived
 * without inspecting it. Construction goes through the static of factory, which returns the
 * DispatcherListener interface type.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.ReceiptData;

final class ReceiptDataListener implements DispatcherListener {
    private final TransactionManager manager;

    private ReceiptDataListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        manager.notifyReceiptDataReceived((ReceiptData) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new ReceiptDataListener(manager);
    }
}
