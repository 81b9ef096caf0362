/*
 * Wraps the incoming outcome command, code 0xE2, whose payload is read as TLV items on demand.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.utils.tlv.TlvException;
import com.zalrotix.utils.tlv.TlvItem;
import com.zalrotix.utils.tlv.TlvParser;

import java.util.List;

public class OutcomeParameter extends Command {

    public static final int COMMAND = 0xE2;

    public static final CommandDataConverter CONVERTER = OutcomeParameterConverter.getInstance();

    OutcomeParameter(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    public List<TlvItem> getTlvItems() throws TlvException {
        // Decodes the whole payload from offset 0 on every call without keeping the result, and
        // passes on any TlvException from the parser.
        return TlvParser.decode(getData(), 0);
    }

    @Override
    public String getCommandName() {
        return "OutcomeParameter";
    }

}
