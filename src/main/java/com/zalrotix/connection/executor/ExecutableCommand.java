package com.zalrotix.connection.executor;

/**
 * A {@link Command} implementing this class will provide an object of type {@code T}, who will be the result of the
 * {@link Command}, after the {@link #getExecutionResult()} returns.
 * <p>
 * CommandExecutor is used to Send a {@link Command} to the remote end-point, and get the result after waiting for
 * the response.
 *
 * @param <T> a class will be returned by the Executable Command.
 */
public interface ExecutableCommand<T> {

    /**
     * Invoked by the executor after the {@link Command} response has been validate.
     *
     * @return the expected result of the {@link Command}.
     * @throws Exception thrown if an error occurs on the remote end-point.
     * @see #getExecutionResult()
     */
    T getExecutionResult() throws Exception;
}
