/*
 * Builds the outgoing request that cancels a transaction: command code 0x31 with no subcommand and
 * no data, available only through getCancelRequest.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;

public class CancelTransaction extends Command {

    public static final int COMMAND = 0x31;

    public static Command getCancelRequest() {
        return new CancelTransaction();
    }

    private CancelTransaction() {
        super(COMMAND, null, null);
    }

    @Override
    public String getCommandName() {
        return "CancelTransaction";
    }

}
