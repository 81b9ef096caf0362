/*
 * Forwards each OutcomeParameter command to TransactionManager.notifyOutcomeReceived, with the
 * manager fixed by the static of factory.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.OutcomeParameter;

final class OutcomeParameterListener implements DispatcherListener {
    private final TransactionManager manager;

    private OutcomeParameterListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        // No TLV decoding happens here; calling getTlvItems is left to whoever receives the
        // command.
        manager.notifyOutcomeReceived((OutcomeParameter) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new OutcomeParameterListener(manager);
    }
}
