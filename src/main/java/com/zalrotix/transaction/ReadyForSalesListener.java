/*
 * Unlike the dispatcher listeners beside it, this one receives executor results: onResult casts
 * the result to ReadyForSales.Result and reports it through the manager's
 * notifyTransactionFinishedResult.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.executor.AbstractExecutor;
import com.zalrotix.transaction.commands.ReadyForSales;

final class ReadyForSalesListener implements AbstractExecutor.ResultListener {

    private final TransactionManager manager;

    private ReadyForSalesListener(TransactionManager transactionManager) {
        this.manager = transactionManager;
    }

    @Override
    public void onResult(Object result) {
        manager.notifyTransactionFinishedResult((ReadyForSales.Result) result);
    }

    public static AbstractExecutor.ResultListener of(TransactionManager manager) {
        return new ReadyForSalesListener(manager);
    }
}
