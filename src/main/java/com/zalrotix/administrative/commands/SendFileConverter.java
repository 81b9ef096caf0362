/*
 * Turns a CommandData into a SendFile command; the converter keeps no state, so getInstance hands
 * out one instance created when the class loads.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class SendFileConverter implements CommandDataConverter {
    private static final SendFileConverter INSTANCE = new SendFileConverter();

    private SendFileConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new SendFile(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
