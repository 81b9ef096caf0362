package com.zalrotix.connection.executor;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Used to Send a {@link Command} to the remote end-point, and get the result after waiting for the response.
 * Useful for synchronous command processing, a few options of error checking are available.
 * <p>
 * After executing the CommandExecutor object can be queried for success with {@link #getError()} and for result
 * with {@link #getResult()}.
 * <p>
 * After a result of a {@link ExecutableCommand} has been returned the provided {@link Command} associated with the
 * sent {@link Command} you will be able to get the result returned by the {@link ExecutableCommand}.
 * <p>
 * A {@link CommandExecutor} object can also be configured to throw an {@link Exception} in the following cases after
 * the command has been sent to the remote end-point.
 * <ul><li>
 * If the sent command hasn't got a result before the defined time out.
 * <li>
 * If the size of the data returned by the {@link ExecutableCommand} does not match the defined expected data size.
 * <li>
 * If the returned {@link ExecutableCommand}'s data does not match the {@code expectedData}.
 * <li>
 * If the sub-command value does not match the defined sub-command.
 * </ul><p>
 * The class also allows the use of a {@link Checker} object to customize the command data checking.
 * The class will wait for the response through the use of the {@link Dispatcher}, the {@link Dispatcher} must be
 * configured with the {@link CommandDataConverter} of the sent {@link Command}.
 */
public class CommandExecutor<T extends Command & ExecutableCommand<U>, U> extends AbstractExecutor<U> {
    final T command;
    private Dispatcher dispatcher;
    private CommandSender sender;

    /**
     * Any exception thrown here fails the executor with that exception.
     */
    public interface Checker<T> {
        void check(T command) throws Exception;
    }

    /**
     * By default the executor waits 4 seconds for the response.
     */
    private int timeout = 4;
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    byte[] expectedData = null;
    /**
     * A value of -1 (or null for expectedData) turns the matching check off.
     */
    int expectedSubCommand = -1;
    int minSize = -1, maxSize = -1;
    Checker<T> checker = null;

    /**
     * Constructs the CommandExecutor.
     *
     * @param command    The command to send.
     * @param dispatcher the {@link Dispatcher} used to wait on response.
     * @param sender     the {@link CommandSender} used to send the command.
     */
    public CommandExecutor(T command, Dispatcher dispatcher, CommandSender sender) {
        this.command = command;
        this.sender = sender;
        this.dispatcher = dispatcher;
    }

    /**
     * Constructs the CommandExecutor. However, you won't be able to execute the task without first
     * setting the {@link Dispatcher} and {@link CommandSender} using {@link #setDispatcher(Dispatcher)}
     * and {@link #setCommandSender(CommandSender)}.
     *
     * @param command The command to send.
     * @see #CommandExecutor(Command, Dispatcher, CommandSender)
     * @see #setDispatcher(Dispatcher)
     * @see #setCommandSender(CommandSender)
     */
    public CommandExecutor(T command) {
        // The dispatcher and sender stay null until set. Until then run() throws.
        this.command = command;
    }

    ////////////////////////
    // Configuration methods
    ////////////////////////


    /**
     * Set the time to wait for the response of the {@link Command} defined in CommandExecutor constructor.
     *
     * @param value the timeout value.
     * @param unit  the {@link TimeUnit} of the {@code value}.
     * @return the current instance
     */
    public CommandExecutor<T, U> setTimeout(int value, TimeUnit unit) {
        this.timeUnit = unit;
        this.timeout = value;
        return this;
    }

    /**
     * Sets the expected sub-command value, an error will be returned if the value of the response's sub-command does not
     * equal to the value passed in this method.
     *
     * @param value expected sub-command value.
     * @return the current instance
     */
    public CommandExecutor<T, U> setExpectedSubCommand(int value) {
        this.expectedSubCommand = value;
        return this;
    }

    /**
     * Sets the expected length of the response data, an error will be returned if the length of the data in the response
     * is not equal to the values inside the passed interval.
     *
     * @param minSize the minimum expected length or < 0 to ignore.
     * @param maxSize the maximum expected length or < 0 to ignore.
     * @return the current instance
     */
    public CommandExecutor<T, U> setExpectedSize(int minSize, int maxSize) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        return this;
    }

    /**
     * Set custom response checker for checking or conversion of the response command.
     *
     * @param checker the {@link Checker} to use.
     * @return the current instance
     * @see Checker
     */
    public CommandExecutor<T, U> setCustomChecker(Checker<T> checker) {
        this.checker = checker;
        return this;
    }

    /**
     * Sets the {@link Dispatcher} used to reconstruct the response received.
     * <p>
     * The {@link Dispatcher} must be configured to reconstruct the response, according to the response's {@link CommandData},
     * see {@link Dispatcher#registerCommand(int commandValue, CommandDataConverter converter)}
     *
     * @param dispatcher the {@link Dispatcher}, or {@code null} to remove.
     * @return the current instance
     * @see Dispatcher
     * @see Dispatcher#registerCommand(int commandValue, CommandDataConverter converter)
     */
    public CommandExecutor<T, U> setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
        return this;
    }


    /**
     * Sets the {@link CommandSender} used to send the command to the remote end-point.
     *
     * @param sender the {@link CommandSender}, or {@code null} to remove.
     * @return the current instance
     * @see CommandSender
     */
    public CommandExecutor<T, U> setCommandSender(CommandSender sender) {
        this.sender = sender;
        return this;
    }

    /**
     * Sets the expected {@code data} value, an error will be returned if the data in the response {@link Command} doesn't equal
     * to this value.
     *
     * @param data the expected data, or {@code null} to remove.
     * @return the current instance
     */
    public CommandExecutor<T, U> setExpectedData(byte[] data) {
        this.expectedData = data;
        return this;
    }

    ///////////////////////
    // Implementation
    ///////////////////////

    /**
     * If a {@link Checker} is set, runs the {@link Checker#check(Object) check()} method.
     *
     * @param inCommand the {@link Command} to use.
     * @throws Exception if any error occur in the check.
     * @see Checker
     */
    private void runChecker(T inCommand) throws Exception {
        if (checker != null) checker.check(inCommand);
    }

    /**
     * Used internally when a {@link Command} has been received. Checks if the response matches the expected settings.
     * After a successful response {@link #complete(Object result)} is called.
     */
    void onReceivedResponse(T inCommand) {
        // The checks run in this order and stop at the first failure. The custom checker runs
        // after the built-in checks, and the result is read only if all of them pass.
        try {
            ExecutorUtil.checkTimeout(inCommand, this.command.getCommandName());
            ExecutorUtil.checkSubCommand(inCommand, expectedSubCommand);
            ExecutorUtil.checkDataSize(inCommand, minSize, maxSize);
            ExecutorUtil.checkData(inCommand, expectedData);
            runChecker(inCommand);

            // getExecutionResult may throw, and that exception also goes to fail instead of
            // complete.
            complete(inCommand.getExecutionResult());
        } catch (Exception e) {
            fail(e);
        }
    }

    @Override
    protected void run() {
        // This is thrown rather than passed to fail, so the error listener is not called. The
        // executor also stays marked running, because execute set that flag first.
        if (dispatcher == null || sender == null)
            throw new RuntimeException("Dispatcher/Sender not set.");

        try {
            // Only an IOException from sending is reported here. Otherwise the outcome arrives
            // through the listener built by CommandListener.of(this).
            ExecutorUtil.send(command, CommandListener.of(this),
                    dispatcher, sender, timeout, timeUnit);
        } catch (IOException e) {
            fail(e);
        }
    }
}
