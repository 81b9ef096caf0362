/*
 * Builds the three request kinds of command 0xEE used in a file transfer and converts received
 * data back into this type. init carries sub-command 0x8D with a type byte and a four-byte file
 * size. data carries a chunk under 0x01, and end sends an empty success.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

import java.nio.ByteBuffer;

/**
 * SendFile command 0xEE
 */
public class SendFile extends Command {

    public static final int COMMAND = 0xEE;
    public static final int SCMD_SET_CONF = 0x8D;
    public static final int SCMD_DATA = 0x01;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new SendFile(commandData);
        }
    };

    public static SendFile init(int fileType, int fileSize) {
        // The five bytes are the file type cut to its low byte, then the size as a big-endian int,
        // which is ByteBuffer's default order; for example type 3 and size 1000 give 03 00 00 03
        // E8.
        final ByteBuffer dataBuff = ByteBuffer.allocate(1 + 4);
        dataBuff.put((byte) fileType);
        dataBuff.putInt(fileSize);
        return new SendFile(SCMD_SET_CONF, dataBuff.array());
    }

    public static SendFile data(byte[] data) {
        return new SendFile(SCMD_DATA, data);
    }

    public static SendFile end() {
        return new SendFile(Command.SCMD_SUCCESS, new byte[0]);
    }

    private SendFile(int scmd, byte[] data) {
        super(COMMAND, scmd, data);
    }

    SendFile(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    @Override
    public String getCommandName() {
        return "SendFile";
    }

}
