/*
 * Turns received CommandData into a PinRequest command; a single stateless converter instance,
 * reached through getInstance, is shared by all callers.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class PinRequestConverter implements CommandDataConverter {

    private static final PinRequestConverter INSTANCE = new PinRequestConverter();

    private PinRequestConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // No state is kept, so concurrent calls each get their own command.
        return new PinRequest(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
