/*
 * Wraps the incoming kernel id notification, code 0xF2, which is checked on construction.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

public class NotifyKernelId extends Command {

    public static final CommandDataConverter CONVERTER = NotifyKernelIdConverter.getInstance();

    public static final int COMMAND = 0xF2;

    NotifyKernelId(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    @Override
    public String getCommandName() {
        return "NotifyKernelId";
    }

    public byte getKernelId() {
        // Returns -1 unless the payload is exactly one byte, so empty or two-byte data both give
        // -1, while data 0x02 gives 2.
        byte kernelId = -1;

        if (getData().length == 1) {
            kernelId = getData()[0];
        }

        return kernelId;
    }
}
