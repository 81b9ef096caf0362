/*
 * Converts a CommandData into a GetFirmwareVersion command by passing it straight to the
 * constructor; the private constructor means getInstance returns the only instance, created once
 * at class load.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class GetFirmwareVersionConverter implements CommandDataConverter {
    private static final GetFirmwareVersionConverter INSTANCE = new GetFirmwareVersionConverter();

    private GetFirmwareVersionConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new GetFirmwareVersion(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
