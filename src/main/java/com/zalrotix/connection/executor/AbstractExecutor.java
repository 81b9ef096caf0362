package com.zalrotix.connection.executor;

/**
 * Base small utils to create and execute a task, pass result or errors into handlers and keep track of the progression.
 *
 * @param <T> the kind of the result.
 */
public abstract class AbstractExecutor<T> {
    /**
     * Volatile so other threads can poll state. The start and end times are not volatile.
     */
    private volatile boolean running;

    private volatile Exception failure = null;
    private volatile T resultValue = null;
    private volatile double progress = 0.0;

    private long startMillis, endMillis;

    private ProgressListener progressListener = null;
    private ResultListener<T> resultListener = null;
    private ErrorListener errorListener = null;

    public interface ProgressListener {
        void onProgressChanged(final double percent);
    }

    public interface ResultListener<T> {
        void onResult(final T result);
    }

    public interface ErrorListener {
        void onError(final Exception error);
    }

    /**
     * Subclasses will implement task running.
     */
    protected abstract void run();

    ///////////////////////
    // Getters
    ///////////////////////

    /**
     * @return the result value of the task after successful completion or {@code null} if the task failed or is still
     * running.
     */
    public T getResult() {
        return resultValue;
    }

    /**
     * @return the current progress of the task.
     */
    public double getProgress() {
        return progress;
    }

    /**
     * @return the occurred error, {@code null} if there was no error.
     */
    public Exception getError() {
        return failure;
    }

    /**
     * @return the duration of the task in milliseconds, can be called during execution.
     */
    public long getDurationMillis() {
        // While running, this is measured up to now; afterwards, end minus start. Before execute
        // both are 0, so it returns 0.
        return running ? System.currentTimeMillis() - startMillis : endMillis - startMillis;
    }

    /**
     * @return {@code true} if the task is currently running, {@code false} otherwise.
     */
    public boolean isRunning() {
        return running;
    }

    ///////////////////////
    // Setters
    ///////////////////////

    /**
     * Sets the progress of the task.
     *
     * @param progress the progess value, a double with value > 0 and < 1, or the value -1.
     */
    public void setProgress(double progress) {
        // Accepts 0 to 1 inclusive or exactly -1. For example, 0.5, 1.0 and -1 pass, while 1.2 and
        // -0.5 throw.
        if (progress != -1 && (progress < 0.0 || progress > 1.0))
            throw new IllegalArgumentException("Progress must be > 0 and < 1, or -1.0");

        this.progress = progress;
        // The progress listener runs on whichever thread reports progress.
        if (progressListener != null) progressListener.onProgressChanged(progress);
    }

    /**
     * @param listener the handler for progress change.
     * @return the current instance
     */
    public AbstractExecutor<T> setProgressListener(final ProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    /**
     * @return the current handler for progress change.
     */
    public ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * @param listener the handler for successful completion of the task.
     * @return the current instance
     */
    public AbstractExecutor<T> setResultListener(final ResultListener<T> listener) {
        this.resultListener = listener;
        return this;
    }

    /**
     * @return the current handler for successful completion of the task.
     */
    public ResultListener<T> getResultListener() {
        return resultListener;
    }

    /**
     * @param listener the handler for the failure of the task.
     * @return the current instance
     */
    public AbstractExecutor<T> setErrorListener(final ErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    /**
     * @return the current handler for the failure of the task.
     */
    public ErrorListener getErrorListener() {
        return errorListener;
    }

    ////////////////////
    // Run/cancel
    ////////////////////

    /**
     * Executes the task.
     */
    public void execute() {
        running = true;
        startMillis = System.currentTimeMillis();
        // run() is called synchronously. A task that finishes inside run() completes or fails
        // before execute returns.
        run();
    }

    /**
     * Aborts the execution of the task.
     */
    public void abort() {
        // An abort is a failure with a null exception, so the error listener receives null.
        fail((Exception) null);
    }

    ///////////////////////
    // Implementation
    ///////////////////////

    /**
     * Called by the implementation on failure. Stops the execution of the task and calls the error handler.
     *
     * @param exception the error of the task if any, {@code null} that the fail was caused
     *                  by abortion.
     */
    protected void fail(Exception exception) {
        this.failure = exception;
        this.running = false;
        this.endMillis = System.currentTimeMillis();
        if (errorListener != null) errorListener.onError(exception);
    }

    /**
     * Called by the implementation on failure. Stops the execution of the task and calls the error handler.
     *
     * @param error the message of the error that occurred.
     */
    public void fail(String error) {
        fail(new Exception(error));
    }

    /**
     * Called by the implementation on success. Marks the task completed and calls the result handler.
     *
     * @param result the result value of the task.
     */
    protected void complete(T result) {
        this.resultValue = result;
        this.running = false;
        this.endMillis = System.currentTimeMillis();
        // Forces progress to 1.0 on success, which notifies the progress listener before the
        // result listener.
        if (progress != 1) setProgress(1.0);
        if (resultListener != null) resultListener.onResult(result);
    }
}
