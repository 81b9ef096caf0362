/*
 * Relays a sub-executor's progress updates to the chain executor that owns it. No downstream
 * listener is held, so only the parent sees the raw value.
 */
package com.zalrotix.connection.executor;

/**
 * Listener used in {@link ChainExecutor}.<br>
 */
final class ChainProgressListener implements AbstractExecutor.ProgressListener {
    private final ChainExecutor executor;

    private ChainProgressListener(final ChainExecutor executor) {
        this.executor = executor;
    }

    private static AbstractExecutor.ProgressListener create(final ChainExecutor parentExecutor) {
        return new ChainProgressListener(parentExecutor);
    }

    @Override
    public void onProgressChanged(final double progressPercentage) {
        // The percentage is forwarded unchanged.
        executor.onSubExecutorProgress(progressPercentage);
    }

    public static AbstractExecutor.ProgressListener of(final ChainExecutor parentExecutor) {
        return new ChainProgressListener(parentExecutor);
    }
}
