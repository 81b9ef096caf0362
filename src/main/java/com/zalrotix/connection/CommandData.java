/*
 * Bundles one command's numeric value, optional subcommand (null when absent) and payload bytes;
 * only the payload can change, and only through the package-private setData.
 */
package com.zalrotix.connection;

import java.io.Serializable;

/**
 * Container for all information related to a command.
 */
public final class CommandData implements Serializable {
    private int commandValue;
    private Integer subCommandValue;
    private byte[] data;

    public CommandData(
            final int commandValue,
            final Integer subCommandValue,
            byte[] data) {
        // A null payload becomes an empty array, so length checks on getData need no null test.
        if (data == null) {
            data = new byte[0];
        }

        this.commandValue = commandValue;
        this.subCommandValue = subCommandValue;
        this.data = data;
    }

    public CommandData(final CommandData other) {
        // Shares other's payload array rather than copying it.
        this(other.commandValue, other.subCommandValue, other.data);
    }

    public int getCommandValue() {
        return commandValue;
    }

    public Integer getSubCommandValue() {
        return subCommandValue;
    }

    public byte[] getData() {
        return data;
    }


    void setData(final byte[] data) {
        this.data = data;
    }
}
