/*
 * Defines command 0xF6, which asks for the firmware version, and its converter. The executor sends
 * a request with no sub-command and no data and accepts a success reply with at least one byte.
 * getExecutionResult returns the reply data as a string through getDataString.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.executor.CommandExecutor;
import com.zalrotix.connection.executor.ExecutableCommand;

/**
 * GetFirmwareVersion command 0xF6
 */
public class GetFirmwareVersion extends Command implements ExecutableCommand<String> {

    public static final int COMMAND = 0xF6;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new GetFirmwareVersion(commandData);
        }
    };

    public static CommandExecutor<GetFirmwareVersion, String> getExecutor(Dispatcher dispatcher,
            CommandSender commandSender) {
        CommandExecutor<GetFirmwareVersion, String> executor = new CommandExecutor<GetFirmwareVersion, String>(
                new GetFirmwareVersion(), dispatcher, commandSender);
        executor.setExpectedSubCommand(Command.SCMD_SUCCESS);
        // The minimum of 1 rejects a reply with empty data, so the returned version string is
        // built from at least one byte.
        executor.setExpectedSize(1, -1);
        return executor;
    }

    @Override
    public String getExecutionResult() throws Exception {
        return getDataString();
    }

    GetFirmwareVersion(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    private GetFirmwareVersion() {
        // Null sub-command: the request carries only the command value and an empty data array.
        super(COMMAND, null, new byte[0]);
    }

    @Override
    public String getCommandName() {
        return "GetFirmwareVersion";
    }

}
