/*
 * Wraps the given CommandData, unchanged, in a new GetConfList command; one instance, built when
 * the class loads and reachable only through getInstance, serves every call.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class GetConfListConverter implements CommandDataConverter {
    private static final GetConfListConverter INSTANCE = new GetConfListConverter();

    private GetConfListConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new GetConfList(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
