/*
 * Routes executor failures to the transaction manager: every exception given to onError goes
 * unchanged to handleError, and the static of factory is the only way to obtain an instance.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.executor.AbstractExecutor;

final class ErrorListener implements AbstractExecutor.ErrorListener {

    private final TransactionManager manager;

    private ErrorListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void onError(Exception exception) {
        manager.handleError(exception);
    }

    public static AbstractExecutor.ErrorListener of(TransactionManager manager) {
        return new ErrorListener(manager);
    }
}
