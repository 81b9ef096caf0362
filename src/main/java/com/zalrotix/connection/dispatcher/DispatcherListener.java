package com.zalrotix.connection.dispatcher;

/**
 * The listener interface for returning newly received data dispatched by {@link Dispatcher}.
 *
 * @param <T> The returned class.
 */
public interface DispatcherListener<T> {
    /**
     * Receives null when a timed listener expires or the dispatcher is cleared.
     */
    void handle(T data);
}
