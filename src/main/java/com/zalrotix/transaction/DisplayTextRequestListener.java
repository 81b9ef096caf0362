/*
 * Hands each DisplayTextRequest from the dispatcher to
 * TransactionManager.notifyDisplayTextRequested, and keeps no state beyond the manager given to
 * the static of factory.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.DisplayTextRequest;

final class DisplayTextRequestListener implements DispatcherListener {
    private final TransactionManager manager;

    private DisplayTextRequestListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        // The cast assumes the dispatcher routes only DisplayTextRequest objects here; any other
        // type raises ClassCastException.
        manager.notifyDisplayTextRequested((DisplayTextRequest) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new DisplayTextRequestListener(manager);
    }

}
