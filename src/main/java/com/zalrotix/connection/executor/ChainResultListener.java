/*
 * Adapts a sub-executor's result callback to a chain executor: onResult hands each result,
 * together with the wrapped listener, to the parent executor instead of calling the listener
 * itself.
 */
package com.zalrotix.connection.executor;

/**
 * Listener used in {@link ChainExecutor}.<br>
 */
final class ChainResultListener implements AbstractExecutor.ResultListener {
    private final ChainExecutor executor;
    /**
     * Final receiver of the result; this class only passes it to the parent executor and never
     * invokes it.
     */
    private final AbstractExecutor.ResultListener listener;

    private ChainResultListener(final ChainExecutor executor,
            final AbstractExecutor.ResultListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    private static AbstractExecutor.ResultListener create(final ChainExecutor parentExecutor,
            final AbstractExecutor.ResultListener listener) {
        return new ChainResultListener(parentExecutor, listener);
    }

    @Override
    public void onResult(final Object result) {
        executor.onSubExecutorResult(listener, result);
    }

    public static AbstractExecutor.ResultListener of(final ChainExecutor parentExecutor,
            final AbstractExecutor.ResultListener listener) {
        return new ChainResultListener(parentExecutor, listener);
    }
}
