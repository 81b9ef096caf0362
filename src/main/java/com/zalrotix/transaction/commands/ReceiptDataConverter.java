/*
 * Converts received CommandData into a ReceiptData command; a single stateless instance, returned
 * by getInstance, is what ReceiptData.CONVERTER holds.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class ReceiptDataConverter implements CommandDataConverter {

    private static final ReceiptDataConverter INSTANCE = new ReceiptDataConverter();

    private ReceiptDataConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        // The ReceiptData constructor passes the data to the Command base class unchanged.
        return new ReceiptData(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }
}
