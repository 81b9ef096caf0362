/*
 * Turns received CommandData into a DekDet command; one stateless instance, reached through
 * getInstance, serves every conversion.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class DekDetConverter implements CommandDataConverter {

    private static final DekDetConverter INSTANCE = new DekDetConverter();

    /**
     * Private, so the shared INSTANCE stays the only object of this class.
     */
    private DekDetConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        return new DekDet(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
