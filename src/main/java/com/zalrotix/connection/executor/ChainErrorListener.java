/*
 * Adapts a sub-executor's error callback to a chain executor. Each error reported to onError goes
 * to the parent executor together with the wrapped listener, so the parent decides what reaches
 * that listener.
 */
package com.zalrotix.connection.executor;

/**
 * Listener used in {@link ChainExecutor}.<br>
 */
final class ChainErrorListener implements AbstractExecutor.ErrorListener {
    private final ChainExecutor executor;
    private final AbstractExecutor.ErrorListener listener;

    private ChainErrorListener(final ChainExecutor executor,
            final AbstractExecutor.ErrorListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    private static AbstractExecutor.ErrorListener create(final ChainExecutor parentExecutor,
            final AbstractExecutor.ErrorListener listener) {
        return new ChainErrorListener(parentExecutor, listener);
    }

    @Override
    public void onError(final Exception error) {
        // The wrapped listener is passed along rather than called here, which leaves delivery to
        // the parent executor.
        executor.onSubExecutorError(listener, error);
    }

    public static AbstractExecutor.ErrorListener of(final ChainExecutor parentExecutor,
            final AbstractExecutor.ErrorListener listener) {
        return new ChainErrorListener(parentExecutor, listener);
    }
}
