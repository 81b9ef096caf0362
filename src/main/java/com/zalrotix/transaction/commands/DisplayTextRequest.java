/*
 * Wraps an incoming display text command with code 0xE9 and adds no parsing to the base Command.
 * The payload stays in the inherited data, and CONVERTER is the shared converter that
 * DispatcherUtil registers for this code.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

public class DisplayTextRequest extends Command {

    public static final int COMMAND = 0xe9;

    public static final int SCMD_DISPLAY_TEXT = 0x86;
    public static final int SCMD_DISPLAY_CLEAR = 0x87;

    public static final CommandDataConverter CONVERTER = DisplayTextRequestConverter.getInstance();

    DisplayTextRequest(CommandData commandData) {
        super(commandData);
    }

    @Override
    public String getCommandName() {
        return "DisplayTextRequest";
    }

}
