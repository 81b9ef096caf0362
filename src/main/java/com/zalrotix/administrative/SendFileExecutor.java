package com.zalrotix.administrative;

import com.zalrotix.administrative.commands.SendFile;
import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.connection.executor.AbstractExecutor;
import com.zalrotix.connection.executor.ExecutorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Executor used to sent a file to the opened reader.
 */
public class SendFileExecutor extends AbstractExecutor<Integer> {

    private final InputStream inputStream;
    private final byte fileType;
    final int fileSize;
    private Dispatcher dispatcher;
    private CommandSender sender;

    /**
     * Timeouts are in milliseconds. Each is read when its command is sent, so later changes affect
     * only later sends.
     */
    private int initTimeout = 1000;
    private int chunkTimeout = 1000;
    private int endTimeout = 60_000;
    private static final int MAX_CHUNK_SIZE = 2048;

    int sentBytes = 0;
    int chunkSize = 0;
    boolean endRequested = false;

    private void closeStream() {
        try {
            inputStream.close();
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Reads up to chunkSize bytes and sends them as one data chunk, or ends the transfer once read
     * returns no bytes. A chunkSize of 0 makes read return 0, which is handled like end of stream.
     */
    final void sendNextChunk() {
        // Sized to the largest accepted chunk size so any value that passed handleInit fits.
        final byte[] chunk = new byte[MAX_CHUNK_SIZE];
        int nread;
        try {
            nread = inputStream.read(chunk, 0, chunkSize);
            if (nread > 0) {
                // Short reads produce short chunks; only the bytes actually read are sent.
                byte[] data = Arrays.copyOfRange(chunk, 0, nread);
                ExecutorUtil.send(SendFile.data(data),
                        new DispatcherListener<SendFile>() {
                            @Override
                            public void handle(SendFile i) {
                                handleChunk(i);
                            }
                        }, dispatcher, sender,
                        chunkTimeout, TimeUnit.MILLISECONDS);
                // Counted only after the send call returned without an IOException; this total is
                // the executor's result.
                sentBytes += nread;
            } else {
                if (!endRequested) {
                    // Without an end request from the reader, the end command is sent without
                    // waiting for a reply and the executor completes at once.
                    sender.send(SendFile.end());
                    complete(Integer.valueOf(sentBytes));
                } else {
                    ExecutorUtil.send(SendFile.end(),
                            new DispatcherListener<SendFile>() {
                                @Override
                                public void handle(SendFile i) {
                                    handleEnd(i);
                                }
                            }, dispatcher, sender,
                            endTimeout, TimeUnit.MILLISECONDS);
                    // Progress is -1 while the end response is awaited, which can take up to
                    // endTimeout.
                    setProgress(-1D);
                }
            }
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * The stream is closed on every successful completion before the result is published.
     */
    @Override
    protected void complete(Integer r) {
        closeStream();
        super.complete(r);
    }

    /**
     * Failure also closes the stream, so every path through the executor releases it.
     */
    @Override
    protected void fail(Exception e) {
        closeStream();
        super.fail(e);
    }

    /**
     * Creates a new executory for a SendFile command.
     * @param dispatcher The dispatcher.
     * @param sender The command sender.
     * @param fileType The file type.
     * @param fileSize The file size.
     * @param inputStream The input stream.
     */
    public SendFileExecutor(Dispatcher dispatcher, CommandSender sender, byte fileType,
                            int fileSize, InputStream inputStream) {
        super();
        this.fileSize = fileSize;
        this.inputStream = inputStream;
        this.fileType = fileType;
        this.dispatcher = dispatcher;
        this.sender = sender;
    }

    /**
     * The init reply must carry SCMD_DATA and exactly 4 data bytes, read as a big-endian int. For
     * example, 00 00 08 00 gives a chunk size of 2048.
     */
    private void handleInit(SendFile init) {
        // Check init response stage
        try {
            ExecutorUtil.checkTimeout(init, "SendFile(Init)");
            ExecutorUtil.checkSubCommand(init, SendFile.SCMD_DATA);
            ExecutorUtil.checkDataSize(init, 4, 4);
        } catch (Exception e) {
            fail(e);
            return;
        }

        // Retrieve the chunk size
        final ByteBuffer dataBuff = ByteBuffer.wrap(init.getData());
        chunkSize = dataBuff.getInt();

        // MAX_CHUNK_SIZE itself is accepted, since it equals the read buffer size.
        if (chunkSize > MAX_CHUNK_SIZE) {
            fail("Received an invalid chunk size. Must be < to 2048");
            return;
        }

        sendNextChunk();
    }

    /**
     * Each acknowledged chunk triggers the next read, so only one chunk is in flight at a time.
     */
    private void handleChunk(SendFile chunk) {
        // Check chunk response stage
        try {
            ExecutorUtil.checkTimeout(chunk, "SendFile(Chunk)");
            ExecutorUtil.checkSubCommands(chunk, Command.SCMD_SUCCESS, 148);
            ExecutorUtil.checkDataSize(chunk, 0, 0);
        } catch (Exception e) {
            fail(e);
            return;
        }

        // Sub-command 148 requests the end of the transfer
        if (chunk.getSubCommandValue().intValue() == 148) {
            // This only changes how the final end command is sent once the stream is exhausted;
            // the remaining data is still sent.
            endRequested = true;
        }

        // Example: 4096 of 10240 bytes gives 0.4. With fileSize 0 the double division yields NaN
        // or Infinity instead of throwing.
        double progress = (double) sentBytes / fileSize;
        setProgress(progress);
        sendNextChunk();
    }

    private void handleEnd(SendFile end) {
        // Check end response stage
        try {
            ExecutorUtil.checkTimeout(end, "SendFile(End)");
            ExecutorUtil.checkSubCommand(end, Command.SCMD_SUCCESS);
            ExecutorUtil.checkDataSize(end, 0, 0);
        } catch (Exception e) {
            fail(e);
            return;
        }

        // All ok!!
        complete(Integer.valueOf(sentBytes));
    }

    /**
     * @return The file type.
     */
    public byte getFileType() {
        return fileType;
    }

    /**
     * @return The expected file size.
     */
    public int getFileSize() {
        return fileSize;
    }

    /**
     * @return The used chunk size.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * @return The input stream.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Overrides the default init command timeout.
     * @param initTimeout The timeout in millis.
     */
    public void setInitTimeout(int initTimeout) {
        this.initTimeout = initTimeout;
    }

    /**
     * Overrides the default chunk command timeout.
     * @param chunkTimeout The timeout in millis.
     */
    public void setChunkTimeout(int chunkTimeout) {
        this.chunkTimeout = chunkTimeout;
    }

    /**
     * Overrides the default end command timeout.
     * @param endTimeout The timeout in millis.
     */
    public void setEndTimeout(int endTimeout) {
        this.endTimeout = endTimeout;
    }

    /**
     * The init command announces the file type and declared size, and its reply supplies the chunk
     * size.
     */
    @Override
    protected void run() {
        // Send the init command
        try {
            ExecutorUtil.send(SendFile.init(fileType, fileSize),
                    new DispatcherListener<SendFile>() {
                        @Override
                        public void handle(SendFile i) {
                            handleInit(i);
                        }
                    }, dispatcher, sender,
                    initTimeout, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            fail(e);
        }
    }

}
