/*
 * Creates a GetAmountRequest command from received CommandData; the converter is stateless, and
 * getInstance returns its single eagerly built INSTANCE.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class GetAmountRequestConverter implements CommandDataConverter {

    private static final GetAmountRequestConverter INSTANCE = new GetAmountRequestConverter();

    private GetAmountRequestConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // The converter adds nothing to the data; the wrapping command receives the CommandData
        // exactly as given.
        return new GetAmountRequest(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
