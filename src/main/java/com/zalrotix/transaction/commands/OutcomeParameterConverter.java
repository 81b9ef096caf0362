/*
 * Wraps received CommandData in an OutcomeParameter command; getInstance returns the one stateless
 * converter object, created when the class loads.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class OutcomeParameterConverter implements CommandDataConverter {

    private static final OutcomeParameterConverter INSTANCE = new OutcomeParameterConverter();

    private OutcomeParameterConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // Every call returns a new command built from exactly the CommandData given.
        return new OutcomeParameter(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
