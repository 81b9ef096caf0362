/*
 * Defines command 0xE3 as a request with no sub-command and no data, plus the converter that
 * rebuilds it from received data. getExecutor sends a fresh request and accepts only a success
 * reply with empty data. The result is always null, so the caller learns only whether the reply
 * passed those checks.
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
 * CleanTorns command 0xE3
 */
public class CleanTorns extends Command implements ExecutableCommand<Void> {

    public static final int COMMAND = 0xE3;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new CleanTorns(commandData);
        }
    };

    public static CommandExecutor<CleanTorns, Void> getExecutor(Dispatcher dispatcher,
                                                                       CommandSender commandSender) {
        return new CommandExecutor<CleanTorns, Void>(new CleanTorns(), dispatcher, commandSender).setExpectedSize(0, 0).setExpectedSubCommand(Command.SCMD_SUCCESS);
    }

    @Override
    public Void getExecutionResult() {
        return null;
    }

    CleanTorns(CommandData commandData) {
        super(commandData);
        // Rejects received data whose command value is not 0xE3, so the converter cannot build
        // this type from another command's reply.
        checkCommandValue(commandData, COMMAND);
    }

    private CleanTorns() {
        super(COMMAND, null, new byte[0]);
    }

    @Override
    public String getCommandName() {
        return "CleanTorns";
    }

}
