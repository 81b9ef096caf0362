/*
 * Rebuilds a ReadyForSales command from received CommandData, going through the package-private
 * constructor meant for incoming data; one stateless INSTANCE serves all calls.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class ReadyForSalesConverter implements CommandDataConverter {

    private static final ReadyForSalesConverter INSTANCE = new ReadyForSalesConverter();

    private ReadyForSalesConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // That constructor calls checkCommandValue against COMMAND (0x30) before the object is
        // returned.
        return new ReadyForSales(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
