/*
 * Adapts the dispatcher's untyped callback to the transaction manager: each event is cast to
 * DisplayMenuRequest and passed to notifyDisplayMenuRequested, and instances are built only
 * through the static of factory.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.DisplayMenuRequest;

final class DisplayMenuRequestListener implements DispatcherListener {

    private final TransactionManager manager;

    private DisplayMenuRequestListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        manager.notifyDisplayMenuRequested((DisplayMenuRequest) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new DisplayMenuRequestListener(manager);
    }
}
