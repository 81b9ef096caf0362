/*
 * Models the DekDet command in both directions: incoming commands are built from CommandData and
 * checked for code 0xF7, and outgoing responses carry the success subcommand.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.google.common.primitives.Bytes;

public class DekDet extends Command {

    final static CommandDataConverter CONVERTER = DekDetConverter.getInstance();

    static final int COMMAND = 0xF7;

    public static DekDet response(int index, int max, byte[] det) {
        return new DekDet(index, max, det);
    }

    DekDet(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    private DekDet(int index, int max, byte[] det) {
        // The payload is an index byte, a max byte, then det. The casts keep only the low 8 bits,
        // so index 1, max 3 and a 16-byte det give 18 bytes that start with 01 03.
        super(COMMAND, SCMD_SUCCESS,
                Bytes.concat(new byte[]{(byte) index, (byte) max},
                        det));
    }

    @Override
    public String getCommandName() {
        return "DekDet";
    }

}
