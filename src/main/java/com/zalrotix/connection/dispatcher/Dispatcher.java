package com.zalrotix.connection.dispatcher;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.connection.Frame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Dispatcher class is used to manage the commands to process asynchronously which is received from the remote
 * end-point.
 * <p>
 * The dispatcher can be configured with {@link CommandDataConverter} with one of the
 * {@code registerCommand} method, to recognize a type of {@link Command}, and call the {@link DispatcherListener}
 * with the reconstructed command.
 * <p>
 * Listeners can be added or removed by one of the {@code add...(...)Listener} or {@code removeCommandListener} methods.
 * <p>
 * The dispatching of the commands received on from the remote end-point is typically done by a {@link DispatcherService}.
 */
public class Dispatcher {

    private static final Logger logger = LoggerFactory.getLogger(Dispatcher.class);

    /**
     * Keyed by command value. registerCommand allows at most one converter per value.
     */
    private final HashMap<Integer, CommandDataConverter> converters = new HashMap<>();
    /**
     * Guarded by its own monitor. dispatch iterates a snapshot, so a callback may add or remove
     * listeners without changing the pass in progress.
     */
    private final List<ListenerEntry> listeners = new LinkedList<>();

    /**
     * Used internally to add a listener to the list.
     */
    private void addListener(ListenerEntry listener) {
        logger.trace("Added listener for cls: {}", listener.getType().getName());
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Used internally to remove a listener to the list.
     */
    private void removeListener(ListenerEntry listener) {
        logger.trace("Removed listener for cls: {}", listener.getType().getName());
        synchronized (listeners) {
            // ListenerEntry does not override equals, so only this exact entry instance is
            // removed.
            listeners.remove(listener);
        }
    }

    /**
     * Used internally to notify a listener with the received {@link Frame} or {@link Command}.
     */
    private void notifyListener(ListenerEntry listener, Object value) {
        // Called outside the listeners lock, so the callback may itself add or remove listeners.
        listener.deliver(value);
        // Remove the listener if it has a timeout
        if (listener.hasTimeout()) {
            // Timed entries are one-shot: they are removed after their first delivery, whether it
            // is a match or the null sent on expiry. Entries with timeout 0 stay until removed
            // explicitly.
            removeListener(listener);
        }
    }

    /**
     * Used internally to recreate the {@link Command} from the received {@link CommandData} from the {@link Frame}
     * received from the remote end-point.
     */
    private Command convert(CommandData commandData) {
        // An unregistered command value yields null, which dispatch logs and ignores.
        CommandDataConverter converter = converters.get(commandData.getCommandValue());
        if (converter == null) {
            return null;
        }
        return converter.convert(commandData);
    }

    /**
     * Add a receivable {@link Command} type to the list of commands that the {@link Dispatcher} service is able to
     * recreate. The dispatching of the commands received on from the remote end-point is typically done by a
     * {@link DispatcherListener}.
     *
     * @param commandValue The value of the receivable {@link Command}.
     * @param converter    the {@link CommandDataConverter} that will be used to recreate the {@link Command}, according
     *                     to the {@code commandValue}.
     * @throws IllegalArgumentException if this command is already registered.
     * @see #dispatch(Frame dispatch)
     * @see DispatcherListener
     * @see CommandDataConverter
     */
    public void registerCommand(int commandValue, CommandDataConverter converter) {
        // A second converter for the same value is rejected rather than replacing the first.
        if (converters.containsKey(commandValue)) {
            throw new IllegalArgumentException("A command with this value is already registered.");
        }

        converters.put(commandValue, converter);
    }

    /**
     * Notify all the listeners with the received {@link Frame} that passes the predicate or if the command has been
     * correctly recreated.
     * <p>
     * This is typically the method that will be invoked by the {@link DispatcherService}, after a {@link Frame} has been
     * received from the remote end-point.
     *
     * @param frame Received Frame from the remote end-point.
     * @return {@code true} if the frame has been used at least once, {@code false} if it hasn't been used.
     * @see DispatcherService
     * @see DispatcherListener
     * @see CommandDataConverter
     * @see #registerCommand(int commandValue, CommandDataConverter converter)
     */
    public boolean dispatch(Frame frame) {
        // The frame is null on the service's read-timeout tick. The listeners are still walked so
        // expired entries get their null delivery.
        CommandData commandData = null;
        Command command = null;
        if (frame != null) {
            commandData = frame.getCommandData();
        }
        if (commandData != null) {
            command = convert(commandData);
        }
        if (command != null) {
            // The rebuilt command is attached to the frame so frame listeners can reach it too.
            frame.setMatchedCommand(command);
        }

        if (commandData != null && command == null) {
            // Logged in hex; for example, value 26 appears as "1a".
            logger.warn("Received a command without matching class: {}, ignoring.",
                    Integer.toHexString(commandData.getCommandValue()));
        }

        boolean frameUsed = false;

        // Get a local copy
        List<ListenerEntry> listenersCpy;
        synchronized (listeners) {
            // Snapshot taken under the lock. An entry removed after this point may still be
            // notified once in this pass.
            listenersCpy = new ArrayList<>(listeners);
        }

        // Traverse the listeners
        for (ListenerEntry listener : listenersCpy) {

            // Check listener timeout, an expired listener is notified with null
            if (listener.isExpired()) {
                // An expired entry always has a timeout, so it receives null and is removed. This
                // wakes a waitFor caller with no result.
                notifyListener(listener, null);
                continue;
            }

            // Check if listener's type matches the received frame...
            if (listener.matches(frame)) {
                // A listener that matches the frame is not also offered the command.
                notifyListener(listener, frame);
                frameUsed = true;
            }
            // ...or the derived command if it isn't null
            else if (listener.matches(command)) {
                notifyListener(listener, command);
                frameUsed = true;
            }
        }

        // A null frame always returns true, so the tick is never reported as unused.
        if (frame != null && !frameUsed) {
            logger.warn("The received frame has not been used: {}", frame);
            return false;
        }

        return true;
    }

    /**
     * Adds a {@link DispatcherListener} that will be called only if the received {@link Frame} contains a {@link Command}
     * of the type passed to this method.
     * <p>
     * The reconstruction of the {@link Command} calling this method is specific to a {@link CommandDataConverter} given to the
     * {@link Dispatcher}, If this command is not configured to be corrected and sent to {@link DispatcherListener}, this
     * method has no sense.
     * <p>
     * The listener will persist for the specified {@code timeout}, and then will be automatically removed if the command
     * is not received.
     *
     * @param cls      the type command that will be listened.
     * @param listener {@link DispatcherListener} of the {@link Command} which will be notified when a {@link Command} has
     *                 been received from the remote end-point.
     * @param timeout  {@code timeout} to wait before removing the {@link DispatcherListener}.
     * @param unit     {@link TimeUnit} of the {@code timeout}.
     * @see #removeCommandListener(DispatcherListener listener)
     */
    public <T extends Command> void addCommandListener(Class<T> cls, DispatcherListener<T> listener, int timeout,
                                                       TimeUnit unit) {
        // A timeout of 0 means no expiry and no one-shot removal. Example: 4 SECONDS becomes
        // 4_000_000_000 nanos.
        addListener(new ListenerEntry(cls, listener, unit.toNanos(timeout)));
    }

    /**
     * Adds a {@link DispatcherListener} that will be called only if the received {@link Frame} contains a {@link Command}
     * of the type passed to this method.
     * <p>
     * The reconstruction of the {@link Command} with calling this method is specific to a {@link CommandDataConverter} given to the
     * {@link Dispatcher}, you have to be sure that the command you're listening to, will be configured as to be corrected and
     * sent to {@link DispatcherListener}.
     * <p>
     * The listener will continue to notify until {@link #removeCommandListener(DispatcherListener listener)} is
     * called.
     *
     * @param cls      the type command that will be listened.
     * @param listener {@link DispatcherListener} of the {@link Command} which will be notified when a {@link Command} has
     *                 been received from the remote end-point.
     * @see #removeCommandListener(DispatcherListener listener)
     */
    public <T extends Command> void addCommandListener(Class<T> cls, DispatcherListener<T> listener) {
        addCommandListener(cls, listener, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Remove a previously added {@link DispatcherListener} to this class.
     *
     * @param listener The Previously added Listener.
     * @see #addCommandListener(Class cls, DispatcherListener listener)
     * @see #addFrameListener(Class cls, DispatcherListener listener)
     */
    public void removeCommandListener(DispatcherListener listener) {
        synchronized (listeners) {
            // Only the first entry holding this exact listener instance is removed. A listener
            // added twice needs two calls.
            for (ListIterator<ListenerEntry> it = listeners.listIterator(); it.hasNext(); ) {
                ListenerEntry monitor = it.next();
                if (monitor.getListener() == listener) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Adds a {@link DispatcherListener} that will be called every time a {@link Frame} is received from the remote
     * end-point, invoked with the received {@link Frame}.
     * The listener will persist for the specified {@code timeout}, and then will be automatically removed if no
     * {@link Frame} is received.
     *
     * @param cls      the type command that will be listened.
     * @param listener {@link DispatcherListener} of the {@link Command} which will be notified when a {@link Command} has
     *                 been received from the remote end-point.
     * @param timeout  {@code timeout} to wait before removing the {@link DispatcherListener}.
     * @param unit     {@link TimeUnit} of the {@code timeout}.
     * @see #removeCommandListener(DispatcherListener listener)
     */
    public <T extends Frame> void addFrameListener(Class<T> cls, DispatcherListener<T> listener, int timeout,
                                                   TimeUnit unit) {
        addListener(new ListenerEntry(cls, listener, unit.toNanos(timeout)));
    }

    /**
     * Adds a {@link DispatcherListener} that will be called every time a {@link Frame} is received from the remote
     * end-point, invoked with the received {@link Frame}.
     * The listener will continue to notify until {@link #removeCommandListener(DispatcherListener listener)} is
     * called.
     *
     * @param cls      the type command that will be listened.
     * @param listener {@link DispatcherListener} of the {@link Command} which will be notified when a {@link Command} has
     *                 been received from the remote end-point.
     * @see #removeCommandListener(DispatcherListener listener)
     */
    public <T extends Frame> void addFrameListener(Class<T> cls, DispatcherListener<T> listener) {
        addFrameListener(cls, listener, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * This method will block until a {@link Command} is received or {@link Frame}, depending on the {@link Class}
     * passed. The {@code cls} parameter can be a {@link Command} or a {@link Frame}.
     * <p>
     * A {@link DispatcherListener} will be added for the duration of the specified {@code timeout}, and then removed.
     * <p>
     * If a {@link Command} is expected, the reconstruction of the {@link Command} with calling this method is specific
     * to a {@link CommandDataConverter} given to the {@link Dispatcher}, you have to be sure that the command you're
     * listening to, will be configured as to be corrected and sent to {@link DispatcherListener}.
     *
     * @param cls     can be a {@link Command} or a {@link Frame}.
     * @param timeout duration to wait.
     * @param unit    {@link TimeUnit} of {@code timeout}.
     * @return The received {@link Command} or {@link Frame} if any, {@code null} otherwise.
     * @throws IllegalArgumentException If {@code cls} is invalid.
     */
    public <T> T waitFor(Class<T> cls, int timeout, TimeUnit unit) {
        // Matching is by exact runtime class. Passing Command.class or Frame.class itself only
        // matches objects of exactly that class.
        if (!(Command.class.isAssignableFrom(cls) || Frame.class.isAssignableFrom(cls))) {
            throw new IllegalArgumentException("Invalid class for waitFor()");
        }
        // Using this list as a object container
        final List<T> objectFound = new ArrayList<>(1);
        // Runs on the dispatching thread. A null delivery, from expiry or clear, wakes the waiter
        // without storing a value.
        ListenerEntry tempListener = new ListenerEntry(cls, (DispatcherListener<T>) o -> {
            synchronized (objectFound) {
                if (o != null) {
                    objectFound.add(o);
                }
                objectFound.notify();
            }
        }, unit.toNanos(timeout));
        addListener(tempListener);
        try {
            synchronized (objectFound) {
                // Checked under the lock so a delivery that arrives before the wait starts is not
                // missed.
                if (objectFound.isEmpty()) {
                    // A timeout of 0 gives wait(0), which has no time limit. The entry also never
                    // expires, so only a matching object or an interruption ends the wait.
                    objectFound.wait(unit.toMillis(timeout));
                }
            }
        } catch (InterruptedException e) {
            // L'opération a été interrompue de manière "manuelle", aucune informations, objet null
        } finally {
            // Runs even when the entry already removed itself after a delivery. Removing an absent
            // entry changes nothing.
            removeListener(tempListener);
        }

        if (objectFound.size() > 0) {
            return objectFound.get(0);
        }
        return null;
    }

    /**
     * Clear the {@link Dispatcher}, removes all previously added {@link DispatcherListener}.
     * In case of if some listeners have previously added with a certain {@code timeout}, the listeners will be notified
     * with a {@code null} object.
     */
    public void clear() {
        synchronized (listeners) {
            // notify timeout listeners
            for (ListenerEntry entry : new ArrayList<>(listeners)) {
                // Only timed entries are told with null, which wakes waitFor callers. Permanent
                // listeners are dropped silently. Delivery runs while the lock is held.
                if (entry.hasTimeout()) {
                    entry.deliver(null);
                }
            }

            // Clear all listeners
            listeners.clear();
        }
    }

}
