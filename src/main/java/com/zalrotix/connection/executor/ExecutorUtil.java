package com.zalrotix.connection.executor;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.utils.common.StringUtils;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper methods used by command executors to check responses and to send commands.
 */
public class ExecutorUtil {

    public static void checkTimeout(final Command responseCommand, final String commandName)
            throws TimeoutException {
        // A null response means nothing arrived in time; any non-null response passes.
        if (responseCommand == null) {
            throw new TimeoutException(String.format("command %s timed out, no response !",
                    commandName));
        }
    }

    /**
     * Check that the given command contains an expected sub-command value.
     *
     * @param responseCommand command
     * @param expectedSubCommand sub-command value expected, -1 to not check.
     * @throws Exception
     */
    public static void checkSubCommand(final Command responseCommand,
            final int expectedSubCommand) throws Exception {
        // With -1 the response is not inspected at all, even when it has no sub-command.
        if (expectedSubCommand != -1) {
            Integer sc = responseCommand.getSubCommandValue();
            if (sc == null) {
                throw new Exception(String.format(
                        "%s expected a sub-command, none available",
                        responseCommand.getCommandName()));
            }
            if (sc.intValue() != expectedSubCommand) {
                // A failure sub-command with a payload uses that payload as the error message; an
                // empty failure payload falls through to the generic mismatch message.
                if (sc.intValue() == Command.SCMD_FAILURE
                        && responseCommand.getData().length > 0) {
                    throw new Exception(responseCommand.getDataString());
                }
                // Example: expected 0x01, got 0x05 gives "... expected sub-command 0x01, got
                // 0x05".
                throw new Exception(String.format(
                        "%s expected sub-command 0x%02X, got 0x%02X",
                        responseCommand.getCommandName(), expectedSubCommand, sc));
            }
        }
    }

    /**
     * Check that the given command contains one of the expected sub-command values.
     *
     * @param responseCommand command
     * @param expectedSubCommands sub-commands values expected
     * @throws Exception
     */
    public static void checkSubCommands(final Command responseCommand,
            final int... expectedSubCommands) throws Exception {
        // Unlike checkSubCommand there is no skip value: a missing sub-command always fails, and
        // an empty expected list rejects every response.
        Integer sc = responseCommand.getSubCommandValue();
        if (sc == null) {
            throw new Exception("expected a sub-command, none available");
        }
        if (!Ints.contains(expectedSubCommands, sc)) {
            throw new Exception(String.format("%s expected other sub-commands, got 0x%02X",
                    responseCommand.getCommandName(), sc));
        }
    }

    /**
     * Check that the given command contains the expected amount data bytes (number of bytes).
     * <br>
     * Note: If there is a sub-command, the sub-command byte is excluded from the data.
     *
     * @param responseCommand command.
     * @param expectedMinSize expected minimum number of data bytes. -1 to not check.
     * @param expectedMaxSize expected maximum number of data bytes. -1 to not check.
     * @throws Exception
     */
    public static void checkDataSize(final Command responseCommand, final int expectedMinSize,
            final int expectedMaxSize) throws Exception {
        final int dataSize = responseCommand.getData().length;
        // A negative bound skips that side; min 2 and max 2 require exactly 2 data bytes.
        if (expectedMinSize >= 0 && dataSize < expectedMinSize) {
            throw new Exception(String.format(
                    "%s expected a minimum size of %d, got %d",
                    responseCommand.getCommandName(), expectedMinSize, dataSize));
        }
        if (expectedMaxSize >= 0 && dataSize > expectedMaxSize) {
            throw new Exception(String.format(
                    "%s expected a maximum size of %d, got %d",
                    responseCommand.getCommandName(), expectedMaxSize, dataSize));
        }
    }

    /**
     * Check that the given command contains the expected data.
     * <br>
     * Note: If there is a sub-command, the sub-command byte is not included in the data.
     *
     * @param responseCommand command.
     * @param expectedData expected data, null to not check.
     * @throws Exception
     */
    public static void checkData(final Command responseCommand, final byte[] expectedData)
            throws Exception {
        // Null skips the check, while an empty array requires empty data.
        if (expectedData == null) {
            return;
        }
        if (!Arrays.equals(responseCommand.getData(), expectedData)) {
            throw new Exception(String.format("Expected %s data bytes, got %s",
                    StringUtils.convertBytesToHex(expectedData), responseCommand.getDataHex()));
        }
    }

    /**
     * Registers listener for responses of the command's runtime class with the given timeout, then
     * sends.
     */
    public static <T extends Command> void send(final T command,
            final DispatcherListener<T> listener, final Dispatcher dispatcher,
            final CommandSender sender, final int timeout, final TimeUnit timeUnit)
            throws IOException {
        // -> Add command listener, before sending the command to not miss the response.
        dispatcher.addCommandListener((Class<T>) command.getClass(), listener, timeout, timeUnit);

        try {
            sender.send(command);

        } catch (final IOException error) {
            // -> Remove listener to prevent from uselessly being called later.
            dispatcher.removeCommandListener(listener);

            // Rethrown unchanged so the caller sees the original send failure.
            throw error;
        }
    }

}
