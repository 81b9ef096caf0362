/*
 * Relays each DekDet command that the dispatcher delivers to
 * TransactionManager.notifyDekRequested. The private constructor leaves the static of factory,
 * which returns a plain DispatcherListener, as the only way to build one.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.DekDet;

final class DekDetListener implements DispatcherListener {
    private final TransactionManager manager;

    private DekDetListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        manager.notifyDekRequested((DekDet) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new DekDetListener(manager);
    }
}
