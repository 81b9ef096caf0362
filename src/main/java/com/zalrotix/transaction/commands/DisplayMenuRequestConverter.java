/*
 * Builds a DisplayMenuRequest command from received CommandData through a single, stateless
 * converter instance that callers obtain from getInstance instead of a constructor.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class DisplayMenuRequestConverter implements CommandDataConverter {

    private static final DisplayMenuRequestConverter INSTANCE = new DisplayMenuRequestConverter();

    private DisplayMenuRequestConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // Each call gets its own command object around the given data; the converter holds nothing
        // between calls.
        return new DisplayMenuRequest(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
