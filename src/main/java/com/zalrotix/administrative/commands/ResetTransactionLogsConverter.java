/*
 * Wraps the given CommandData in a new ResetTransactionLogs command, passing it on unchanged;
 * construction is private, so callers share the one instance created at class load and returned by
 * getInstance.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class ResetTransactionLogsConverter implements CommandDataConverter {
    private static final ResetTransactionLogsConverter INSTANCE = new ResetTransactionLogsConverter();

    private ResetTransactionLogsConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new ResetTransactionLogs(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
