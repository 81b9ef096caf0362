/*
 * Feeds every OnlineRequest the dispatcher delivers into the manager's
 * notifyOnlineRequestBySubCommand, which receives the whole command, subcommand included.
 * Instances come only from the static of factory.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.transaction.commands.OnlineRequest;

final class OnlineRequestListener implements DispatcherListener {

    private final TransactionManager manager;

    private OnlineRequestListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void handle(Object event) {
        manager.notifyOnlineRequestBySubCommand((OnlineRequest) event);
    }

    public static DispatcherListener of(TransactionManager manager) {
        return new OnlineRequestListener(manager);
    }
}
