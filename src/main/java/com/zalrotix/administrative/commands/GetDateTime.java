/*
 * Defines command 0x43, which reads the date and time, and its converter. The executor sends a
 * request with no sub-command and no data and accepts only a success reply of exactly 7 bytes.
 * getExecutionResult turns those bytes into a Date through BCD.bcdToDate.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.executor.CommandExecutor;
import com.zalrotix.connection.executor.ExecutableCommand;
import com.zalrotix.utils.bcd.BCD;

import java.util.Date;

/**
 * GetDateTime command 0x43
 */
public class GetDateTime extends Command implements ExecutableCommand<Date> {

    public static final int COMMAND = 0x43;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new GetDateTime(commandData);
        }
    };

    public static CommandExecutor<GetDateTime, Date> getExecutor(Dispatcher dispatcher,
                                                                        CommandSender commandSender) {
        CommandExecutor<GetDateTime, Date> executor = new CommandExecutor<GetDateTime, Date>(new GetDateTime(), dispatcher, commandSender);
        executor.setExpectedSubCommand(Command.SCMD_SUCCESS);
        // With both bounds at 7, a reply of any other length is rejected by the executor, so the
        // decoder receives exactly 7 bytes.
        executor.setExpectedSize(7, 7);
        return executor;
    }

    @Override
    public Date getExecutionResult() throws Exception {
        // Exceptions from decoding are not caught here and reach the caller.
        return BCD.bcdToDate(getData());
    }

    GetDateTime(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    private GetDateTime() {
        super(COMMAND, null, new byte[0]);
    }

    @Override
    public String getCommandName() {
        return "GetDateTime";
    }

}
