/*
 * Defines command 0xED, which asks for the list of uploadable file types and decodes the reply
 * into id and name pairs. getExecutor sends a request with the success sub-command and no data,
 * and expects the reply under sub-command 0x01. getExecutionResult then walks the reply data,
 * where each entry is one id byte followed by a string read through StringUtils.getNextString.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.executor.CommandExecutor;
import com.zalrotix.connection.executor.ExecutableCommand;
import com.zalrotix.utils.common.StringUtils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * GetConfList command 0xED
 */
public class GetConfList extends Command implements ExecutableCommand<List<GetConfList.UploadableFile>> {

    /**
     * A file object decoded from a GetConf list.
     */
    public static class UploadableFile {
        /**
         * The file type id.
         */
        public byte id;
        /**
         * The file name.
         */
        public String name;

        public UploadableFile(byte id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final int COMMAND = 0xED;
    public static final int SCMD_DATA = 0x01;
    public static final CommandDataConverter CONVERTER = new CommandDataConverter() {
        @Override
        public Command convert(CommandData commandData) {
            return new GetConfList(commandData);
        }
    };

    public static CommandExecutor<GetConfList, List<UploadableFile>> getExecutor(Dispatcher dispatcher,
                                                                                 CommandSender commandSender) {
        CommandExecutor<GetConfList, List<UploadableFile>> executor = new CommandExecutor<GetConfList, List<UploadableFile>>(new GetConfList(), dispatcher, commandSender);
        // Replies must come back under SCMD_DATA rather than success; no size bounds are set,
        // since the number of entries varies.
        executor.setExpectedSubCommand(SCMD_DATA);
        return executor;
    }

    @Override
    public List<UploadableFile> getExecutionResult() {
        List<UploadableFile> files = new LinkedList<GetConfList.UploadableFile>();

        ByteBuffer dataBuff = ByteBuffer.wrap(getData());
        // An empty reply skips the loop and yields an empty list.
        while (dataBuff.hasRemaining()) {
            byte id = dataBuff.get();

            try {
                String name = StringUtils.getNextString(dataBuff);
                files.add(new UploadableFile(id, name));
            } catch (BufferUnderflowException e) {
                break;
            }
        }

        return files;
    }

    GetConfList(CommandData commandData) {
        super(commandData);
        checkCommandValue(commandData, COMMAND);
    }

    private GetConfList() {
        super(COMMAND, Command.SCMD_SUCCESS, new byte[0]);
    }

    @Override
    public String getCommandName() {
        return "GetConfList";
    }

}
