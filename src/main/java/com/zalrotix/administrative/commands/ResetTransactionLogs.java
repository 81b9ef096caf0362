/*
 * Defines command 0xF0, which resets the transaction logs, and its converter. The request carries
 * sub-command 0x8E and no data, and the executor accepts only a success reply with empty data. The
 * result is always null, so success is known only from those checks passing.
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
 * ResetTransactionLogs command 0xF0
 */
public class ResetTransactionLogs extends Command implements ExecutableCommand<Void> {

    public static final int COMMAND = 0xF0;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new ResetTransactionLogs(commandData);
        }
    };

    public static CommandExecutor<ResetTransactionLogs, Void> getExecutor(Dispatcher dispatcher,
                                                                                 CommandSender commandSender) {
        CommandExecutor<ResetTransactionLogs, Void> executor = new CommandExecutor<ResetTransactionLogs, Void>(new ResetTransactionLogs(), dispatcher, commandSender);
        executor.setExpectedSize(0, 0);
        executor.setExpectedSubCommand(Command.SCMD_SUCCESS);
        return executor;
    }

    @Override
    public Void getExecutionResult() {
        return null;
    }

    ResetTransactionLogs(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    private ResetTransactionLogs() {
        // Unlike the other requests in this package, which send a null or success sub-command,
        // this one sends 0x8E.
        super(COMMAND, 0x8E, new byte[0]);
    }

    @Override
    public String getCommandName() {
        return "ResetTransactionLogs";
    }

}
