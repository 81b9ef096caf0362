/*
 * Turns a CommandData into a CleanTorns command through one shared instance created at class load;
 * the private constructor leaves getInstance as the only way to obtain it.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class CleanTornsConverter implements CommandDataConverter {
    private static final CleanTornsConverter INSTANCE = new CleanTornsConverter();

    private CleanTornsConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new CleanTorns(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
