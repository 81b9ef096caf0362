/*
 * Builds a SetDateTime command from the given CommandData as is; a private constructor and a
 * static instance made at class load make getInstance the only source of this converter.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class SetDateTimeConverter implements CommandDataConverter {
    private static final SetDateTimeConverter INSTANCE = new SetDateTimeConverter();

    private SetDateTimeConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new SetDateTime(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
