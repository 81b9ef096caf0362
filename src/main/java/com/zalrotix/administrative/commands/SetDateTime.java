/*
 * Defines command 0x44, which sets the date and time from a Date, and its converter. The private
 * constructor splits the date into calendar fields, packs each as BCD and stores them as the
 * request data in the order year, month, day, hours, minutes, seconds. The executor accepts only a
 * success reply with empty data.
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
import com.google.common.primitives.Bytes;

import java.util.Calendar;
import java.util.Date;

/**
 * SetDateTime command 0x44
 */
public class SetDateTime extends Command implements ExecutableCommand<Void> {

    public static final int COMMAND = 0x44;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new SetDateTime(commandData);
        }
    };

    public static CommandExecutor<SetDateTime, Void> getExecutor(Dispatcher dispatcher,
                                                                        CommandSender commandSender,
                                                                        Date date) {
        CommandExecutor<SetDateTime, Void> executor = new CommandExecutor<SetDateTime, Void>(new SetDateTime(date), dispatcher, commandSender);
        executor.setExpectedSize(0, 0);
        executor.setExpectedSubCommand(Command.SCMD_SUCCESS);
        return executor;
    }

    @Override
    public Void getExecutionResult() throws Exception {
        return null;
    }

    SetDateTime(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    @SuppressWarnings("ConstantConditions")
    private SetDateTime(Date date) {
        // The data stays null until setData runs at the end of this constructor; the sub-command
        // is null, as for the other requests that carry none.
        super(COMMAND, null, null);

        // Calendar.getInstance uses the default time zone and locale, so the fields written depend
        // on the host's zone setting.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        final byte[] year = BCD.integerToBCD(calendar.get(Calendar.YEAR), 4);
        // Calendar months start at 0, so 1 is added: for March, Calendar gives 2 and 3 is written.
        final byte[] month = BCD.integerToBCD(calendar.get(Calendar.MONTH) + 1, 2);
        final byte[] day = BCD.integerToBCD(calendar.get(Calendar.DAY_OF_MONTH), 2);

        // HOUR_OF_DAY is the 24-hour field, so 3 pm is written as 15.
        final byte[] hours = BCD.integerToBCD(calendar.get(Calendar.HOUR_OF_DAY), 2);
        final byte[] minutes = BCD.integerToBCD(calendar.get(Calendar.MINUTE), 2);
        final byte[] seconds = BCD.integerToBCD(calendar.get(Calendar.SECOND), 2);

        setData(Bytes.concat(year,
                month, day, hours,
                minutes, seconds));
    }

    @Override
    public String getCommandName() {
        return "SetDateTime";
    }

}
