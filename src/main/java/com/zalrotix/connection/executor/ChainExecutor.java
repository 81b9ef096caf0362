package com.zalrotix.connection.executor;

import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

/**
 * <p>
 * Executes a series of {@link AbstractExecutor} synchronously (sequentially), each instance starting after another
 * is successfully completed.
 * </p><p>
 * The passed {@link AbstractExecutor} should not be modified externally by any other means during chain
 * execution.
 * </p>
 */
public class ChainExecutor extends AbstractExecutor<List<AbstractExecutor>> {

    /**
     * Shared cursor. previousIndex is the index of the executor currently or last started.
     */
    ListIterator<AbstractExecutor> iterator;
    List<AbstractExecutor> executors;
    boolean stopOnError = true;

    /**
     * Constructs this executor with the list of {@link AbstractExecutor} to execute.
     *
     * @param executors the {@link AbstractExecutor} to execute.
     */
    public ChainExecutor(List<AbstractExecutor> executors) {
        this.executors = executors;
        // The iterator is created once, so a second execute finds it exhausted and completes at
        // once. The list must not change structurally while the chain runs.
        iterator = executors.listIterator();
    }

    /**
     * Constructs this executor with each of the {@link AbstractExecutor}s to execute as a parameter.
     *
     * @param executors the {@link AbstractExecutor} to execute.
     */
    public ChainExecutor(AbstractExecutor<?>... executors) {
        // Arrays.asList returns a fixed-size list backed by the array.
        this(Arrays.asList(executors));
    }

    @Override
    public void run() {
        runNext();
    }

    /**
     * @return the index of the last executed executor.
     */
    public int getLastExecutorIndex() {
        // Returns -1 before any executor has started.
        return iterator.previousIndex();
    }

    /**
     * @return the chain of {@link AbstractExecutor} to be executed in this chain.
     */
    public List<AbstractExecutor> getExecutors() {
        return executors;
    }

    /**
     * If {@code stopOnError} is enabled, the execuion of the chain will be stopped if an {@link AbstractExecutor}
     * fails.
     *
     * @param stopOnError {@code true} to stop execution on error, {@code false} otherwise.
     * @return the current instance
     */
    public ChainExecutor setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
        return this;
    }


    /**
     * Used internal to handle the execution of the chain. The errorHandler will be run first, after that the execution
     * of the chain is continued, or the execution of the chain is stopped if {@code stopOnError}.
     *
     * @param errorHandler the old {@link ErrorListener} of the {@link AbstractExecutor} that has been replaced
     * @param error        the error returned by the {@link AbstractExecutor} that has terminated.
     */
    void onSubExecutorError(final AbstractExecutor.ErrorListener errorHandler, Exception error) {
        if (errorHandler != null) errorHandler.onError(error);

        // With stopOnError off, a failed step is skipped and the chain later ends through
        // complete, not fail.
        if (!stopOnError)
            runNext();
        else
            fail(error);
    }

    /**
     * Used internal to handle the result of a finished {@link AbstractExecutor}. The {@link ResultListener} will be run
     * first, after the execution of the chain continues.
     * Result of every {@link AbstractExecutor} will not be returned individually, at the end, the full list of
     * AbstractExecutor object will be returned.
     *
     * @param resultHandler the old {@link ResultListener} that has been replaced.
     * @param result        result of the {@link AbstractExecutor} that has just finished.
     * @see #onSubExecutorError(ErrorListener, Exception)
     */
    void onSubExecutorResult(final AbstractExecutor.ResultListener resultHandler, Object result) {
        if (resultHandler != null) resultHandler.onResult(result);
        // The next step starts from inside this result callback. Synchronous executors therefore
        // nest one call level per step.
        runNext();
    }

    /**
     * Used to calculate the progress of the chain.
     */
    void onSubExecutorProgress(double executorProgress) {
        // Example with 4 executors: the third (previousIndex 2) at 0.5 gives 2/4 + 0.5/4 = 0.625.
        double finished = iterator.previousIndex() / (double) executors.size();
        double progressInChain = executorProgress / executors.size();
        double finalProgress = finished + progressInChain;
        setProgress(finalProgress);
    }

    /**
     * Run the next {@link AbstractExecutor}, see {@link #iterator};
     */
    final void runNext() {
        // An empty list completes immediately with progress 1.0.
        if (!iterator.hasNext()) {
            complete(executors);
            return;
        }

        AbstractExecutor executor = iterator.next();

        // Replace error handler to notify chain
        final AbstractExecutor.ErrorListener errorHandler = executor.getErrorListener();
        final AbstractExecutor.ResultListener resultHandler = executor.getResultListener();
        // The wrappers run the executor's own callbacks before advancing the chain. They stay
        // installed on the executor afterwards.
        executor.setErrorListener(ChainErrorListener.of(this, errorHandler));
        executor.setResultListener(ChainResultListener.of(this, resultHandler));
        // The step's own progress listener is replaced, not chained.
        executor.setProgressListener(ChainProgressListener.of(this));

        // Start it
        executor.execute();
    }
}
