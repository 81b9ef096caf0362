/*
 * Produces an OnlineRequest command from received CommandData; one eagerly built, stateless
 * converter instance, returned by getInstance, handles all conversions.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class OnlineRequestConverter implements CommandDataConverter {

    private static final OnlineRequestConverter INSTANCE = new OnlineRequestConverter();

    private OnlineRequestConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // The data is passed straight through; each call yields a new command object.
        return new OnlineRequest(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
