/*
 * Wraps received CommandData in a DisplayTextRequest command; the one converter object, eagerly
 * created in INSTANCE and handed out by getInstance, serves every caller.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class DisplayTextRequestConverter implements CommandDataConverter {

    private static final DisplayTextRequestConverter INSTANCE = new DisplayTextRequestConverter();

    private DisplayTextRequestConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // A fresh command per call, so conversions never share a result object.
        return new DisplayTextRequest(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
