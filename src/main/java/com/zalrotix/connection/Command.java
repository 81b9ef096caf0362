package com.zalrotix.connection;

import com.zalrotix.utils.common.StringUtils;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * <p>Base Command class.</p>
 *
 * Every command inherited from this class holds some basic information:
 * - the command
 * - the subcommand
 * - the data
 *
 * The 'getDataString' method uses UTF-8 encoding to get a string value of the data. If this
 * data comes from another encoding, it will be wrong. An ending zero in the data is removed.
 */
public abstract class Command implements Serializable {
    /**
     * Checks that the 'commandData' has a command with the 'expectedValue' as command value.
     *
     * @throws IllegalArgumentException if 'expectedValue' is not equal to the command value
     *     of 'commandData'.
     */
    public static void checkCommandValue(final CommandData commandData, final int expectedValue) {
        // Only the command value is compared; the subcommand and data are not checked here.
        if (commandData.getCommandValue() != expectedValue) {
            throw new IllegalArgumentException("Invalid command value");
        }
    }

    public static int SCMD_SUCCESS = 0x00;
    public static int SCMD_FAILURE = 0xFF;

    private final CommandData commandData;

    /**
     * The CommandData reference is kept as given, so setData on this command also changes the
     * caller's CommandData object.
     */
    protected Command(final CommandData commandData) {
        this.commandData = commandData;
    }

    protected Command(final int commandValue,
                      final Integer subCommandValue,
                      final byte[] data
    ) {
        this.commandData = new CommandData(commandValue, subCommandValue, data);
    }

    /**
     * Defines the data for a command.
     *
     * @param data the command data
     */
    protected final void setData(final byte[] data) {
        // The array is stored as passed, so null is not replaced by an empty array as the
        // CommandData constructor does.
        commandData.setData(data);
    }

    /**
     * Returns the value of the command for this command object.
     *
     * @return the value of the command
     * @see #getCommandName()
     */
    public final int getCommandValue() {
        return commandData.getCommandValue();
    }

    /**
     * Returns the value of the subcommand if this command supports it.
     *
     * @return the value of the subcommand or null if there is no subcommand
     * @see #getSubCommandName()
     */
    public final Integer getSubCommandValue() {
        return commandData.getSubCommandValue();
    }

    /**
     * Get the command's data.
     *
     * @return the command data
     */
    public final byte[] getData() {
        return commandData.getData();
    }

    public final CommandData getCommandData() {
        return commandData;
    }

    /**
     * Get the command data as string decoded from UTF-8.
     *
     * @return the data as UTF-8 string
     */
    public final String getDataString() {
        final byte[] data = commandData.getData();
        // Empty data yields an empty string instead of reaching the trailing-byte check below.
        if (data.length == 0) {
            return "";
        } else if (data[data.length - 1] == 0) { // If ending zero present, we remove it
            // Only one trailing zero is dropped: {0x41, 0x42, 0x00} gives "AB", while {0x41, 0x00,
            // 0x00} keeps one zero character.
            return new String(data, 0, data.length - 1, StandardCharsets.UTF_8);
        } else {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Get the command data as hex string (without separator).
     *
     * @return the data as hex string
     */
    public final String getDataHex() {
        return getDataHex("");
    }

    /**
     * Get the command data as hex string.
     *
     * @param separator separator between each hex character written
     * @return the encoded data as hex string
     */
    public final String getDataHex(final String separator) {
        return StringUtils.convertBytesToHex(getData(), separator);
    }

    /**
     * Get this command as a string convenient for humans.
     *
     * @return the command as human-friendly string
     */
    @Override
    public String toString() {
        // For example, "Name(0x05, size=3)" for subcommand 5 and three data bytes.
        return String.format("%s(0x%02X, size=%d)",
                getCommandName(),
                getSubCommandValue(),
                getData().length
        );
    }

    /**
     * Get the command name.
     *
     * @return the command name
     */
    public abstract String getCommandName();

    /**
     * Get the subcommand as a human-readable string if this command contains one.
     *
     * @return the subcommand value as uppercase hex, or "&lt;null&gt;" if there is none
     */
    public String getSubCommandName() {
        final Integer value = getSubCommandValue();
        // No zero padding is applied, so subcommand 0x0A is shown as "A".
        return value != null
                ? Integer.toHexString(value).toUpperCase() // Default for subcommands
                : "<null>";                               // When no SCMD
    }
}
