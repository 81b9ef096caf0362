/*
 * Represents receipt data received as command 0xE6, kept as a plain Command built from
 * CommandData; its CONVERTER field links the code to the matching converter.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

/**
 * Data dokladu (command <code>0xE6</code>).
 */
public class ReceiptData extends Command {

    public static final int COMMAND = 0xE6;

    public static final CommandDataConverter CONVERTER = ReceiptDataConverter.getInstance();

    /**
     * Public, unlike the converter-only constructors of other commands, so code outside the
     * package can also build it directly.
     */
    public ReceiptData(CommandData commandData) {
        super(commandData);
    }

    @Override
    public String getCommandName() {
        return "ReceiptData";
    }

}
