/*
 * Builds a GetDateTime command around the given CommandData; it holds no state, so the single
 * instance made at class load and handed out by getInstance is reused.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class GetDateTimeConverter implements CommandDataConverter {
    private static final GetDateTimeConverter INSTANCE = new GetDateTimeConverter();

    private GetDateTimeConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new GetDateTime(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
