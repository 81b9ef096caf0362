/*
 * Casts each dispatched object to PinRequest and passes it to
 * TransactionManager.notifyPinRequested; the manager reference is fixed when the static of factory
 * builds the listener.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.PinRequest;

final class PinRequestListener implements DispatcherListener {
    private final TransactionManager manager;

    private PinRequestListener(TransactionManager manager) {
        this.manager = manager;
    }

    @Override
    public void handle(Object command) {
        manager.notifyPinRequested((PinRequest) command);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new PinRequestListener(manager);
    }
}
