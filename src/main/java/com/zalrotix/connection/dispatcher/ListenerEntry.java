package com.zalrotix.connection.dispatcher;

/**
 * List entry for a {@link DispatcherListener}
 * Contains all the information on a listener, determines if a {@link Frame} or a {@link Command} matches the type
 * associated with the {@link DispatcherListener} and provides easy access to its fields.
 */
final class ListenerEntry {

    /**
     * {@link Class} of the listener type.
     */
    private final Class type;
    /**
     * Associated {@link DispatcherListener}.
     */
    private final DispatcherListener listener;
    /**
     * Timeout in nanos.
     */
    private long timeoutNanos = 0;
    /**
     * Start time in nanos, used for the timeout.
     */
    private long startNanos = 0;

    /**
     * Constructor.
     *
     * @param type         the {@link Class} matching the {@link DispatcherListener}.
     * @param listener     the {@link DispatcherListener}.
     * @param timeoutNanos the lifetime in nanos of the listener.
     */
    ListenerEntry(Class type, DispatcherListener listener, long timeoutNanos) {
        this.type = type;
        this.listener = listener;
        this.timeoutNanos = timeoutNanos;
        // The clock starts at registration, not at the first dispatch.
        this.startNanos = System.nanoTime();
    }

    /**
     * Notifies the {@link DispatcherListener} with the received object.
     *
     * @param object The received object.
     */
    void deliver(Object object) {
        listener.handle(object);
    }

    /**
     * Compare the object {@link Class} to the {@link Class} associated with the {@link DispatcherListener}.
     *
     * @param object the object to test with the {@link DispatcherListener}'s type.
     * @return if the object is {@code null} or if isn't of the type of the {@link DispatcherListener} type, it will
     * return {@code false}.
     */
    boolean matches(Object object) {
        // Exact class equality: subclasses of the registered type never match, and null never
        // matches.
        if (object != null && type == object.getClass()) {
            return true;
        }
        return false;
    }

    /**
     * @return {@code true} if the lifetime associated with the {@link DispatcherListener} in nanos is not 0.
     * @see #timeoutNanos
     */
    boolean hasTimeout() {
        // 0 means permanent. Any other value, even a negative one, counts as timed, and a negative
        // one expires on the next dispatch.
        if (timeoutNanos != 0) {
            return true;
        }
        return false;
    }

    /**
     * @return true if the Timeout has expired, see {@link #timeoutNanos}
     * @see #timeoutNanos
     */
    boolean isExpired() {
        // Compared as an elapsed nanoTime difference. Expiry is only noticed when dispatch runs,
        // so a listener may outlive its timeout by up to one dispatch interval.
        if (hasTimeout() && (System.nanoTime() - startNanos > timeoutNanos)) {
            return true;
        }
        return false;
    }

    /**
     * Get the {@link DispatcherListener} object.
     *
     * @return The {@link DispatcherListener} object.
     */
    DispatcherListener getListener() {
        return listener;
    }

    /**
     * @return the {@link Class} associated with this {@link DispatcherListener}.
     */
    Class getType() {
        return type;
    }
}
