/*
 * Connects a dispatcher to a command executor: each command the dispatcher delivers to handle is
 * passed on to the executor as a received response.
 */
package com.zalrotix.connection.executor;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.dispatcher.DispatcherListener;

/**
 * Listener used in {@link CommandExecutor}.<br>
 */
final class CommandListener implements DispatcherListener<Command> {
    private final CommandExecutor executor;

    private CommandListener(final CommandExecutor executor) {
        this.executor = executor;
    }

    private static DispatcherListener<Command> create(final CommandExecutor parentExecutor) {
        return new CommandListener(parentExecutor);
    }

    @Override
    public void handle(final Command command) {
        // Each delivered command is forwarded unchanged; this adapter keeps no state besides the
        // executor.
        executor.onReceivedResponse(command);
    }

    public static DispatcherListener<Command> of(final CommandExecutor parentExecutor) {
        return new CommandListener(parentExecutor);
    }
}
