/*
 * Maps received CommandData onto a DisplayLed command; the class keeps no state, so its single
 * INSTANCE from getInstance can be shared.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class DisplayLedConverter implements CommandDataConverter {

    private static final DisplayLedConverter INSTANCE = new DisplayLedConverter();

    private DisplayLedConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // Nothing is cached: each call wraps its data in a new command object.
        return new DisplayLed(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
