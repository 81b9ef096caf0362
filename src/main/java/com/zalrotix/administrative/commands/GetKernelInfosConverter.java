/*
 * Produces a GetKernelInfos command from the given CommandData without altering it; a single
 * instance, built at class load and exposed only through getInstance, does all the conversions.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class GetKernelInfosConverter implements CommandDataConverter {
    private static final GetKernelInfosConverter INSTANCE = new GetKernelInfosConverter();

    private GetKernelInfosConverter() {
    }

    @Override
    public Command convert(CommandData commandData) {
        return new GetKernelInfos(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
