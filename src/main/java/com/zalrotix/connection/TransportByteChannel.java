/*
 * Moves frames over NIO byte channels and leaves the byte layout to the Protocol. Received bytes
 * collect in one fixed buffer. readFrame decodes from a read-only view of that buffer and reads
 * more when the protocol needs more data. It compacts away consumed or rejected bytes until a
 * frame appears or the read time runs out. Both send and readFrame set a frame's direction only
 * when it has none.
 */
package com.zalrotix.connection;

import com.zalrotix.connection.protocols.InvalidDataException;
import com.zalrotix.connection.protocols.NeedMoreDataException;
import com.zalrotix.connection.protocols.ProtocolException;
import com.zalrotix.utils.common.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportByteChannel extends Transport {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransportByteChannel.class);

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Kept in write mode: bytes from 0 to position are received but not yet decoded, so at most
     * 16384 can wait here.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    private WritableByteChannel writeChannel;
    private ReadableByteChannel readChannel;
    private Protocol protocol;

    public TransportByteChannel(
            final ReadableByteChannel readChannel,
            final WritableByteChannel writeChannel,
            final Protocol protocol) {
        this.protocol = protocol;
        this.readChannel = readChannel;
        this.writeChannel = writeChannel;
    }

    public TransportByteChannel(
            final ByteChannel channel,
            final Protocol protocol) {
        this(channel, channel, protocol);
    }

    /**
     * Appends what the channel yields to buffer and returns the nanoseconds the read took; end of
     * stream (-1) becomes an IOException.
     */
    private long readAndMeasure() throws IOException {
        long begin = System.nanoTime();
        int read = readChannel.read(buffer);

        if (read < 0) {
            throw new IOException("Connection lost, read() returned -1");
        } else if (read > 0) {
            ByteBuffer cpy = buffer.asReadOnlyBuffer();
            cpy.flip();
            // Selects only the new bytes for the trace: with 4 bytes held and 3 read, position is
            // 7 and the view covers indexes 4 to 6.
            cpy.position(buffer.position() - read);
            byte[] bytes = new byte[cpy.remaining()];
            cpy.get(bytes);
            LOGGER.trace("Read ({}): {}", read, StringUtils.convertBytesToHex(bytes, "-"));
        }
        long end = System.nanoTime();
        return end - begin;
    }

    public ReadableByteChannel getReadChannel() {
        return readChannel;
    }

    public WritableByteChannel getWriteChannel() {
        return writeChannel;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    @Override
    public Frame getFrameForCommand(final Command command) throws ProtocolException {
        return protocol.getFrameForCommand(command);
    }

    @Override
    public Frame readFrame(final long timeout, final TimeUnit timeoutUnit)
            throws IOException {
        long elapsed = 0L;
        // Only time spent inside reads counts against the timeout; a zero or negative timeout
        // skips the loop and returns null without decoding.
        long elapsedAllowed = timeoutUnit.toNanos(timeout);

        ByteBuffer bufferForRead = buffer.asReadOnlyBuffer();
        bufferForRead.flip();

        while (elapsed < elapsedAllowed) {
            try {
                Frame frame = protocol.decode(bufferForRead);

                // Read was successful, so we cycle the read buffer for further loop
                buffer.position(bufferForRead.position());
                // Drops decoded bytes: with 10 held and 6 consumed, compact moves the tail to
                // index 0 and position is reset to the 4 leftovers.
                buffer.compact();
                buffer.position(bufferForRead.remaining());

                if (frame.getDirection() == null) {
                    frame.setDirection(Frame.Direction.INCOMING);
                }

                return frame;
            } catch (NeedMoreDataException e) {
                // More data is required, so we read more data and retry
                elapsed += readAndMeasure();
                // The view shares buffer's content, so it sees the appended bytes; decoding
                // restarts from index 0 over everything held.
                bufferForRead.position(0);
                bufferForRead.limit(buffer.position());
            } catch (InvalidDataException err) {
                // The decoding is expected to discard the invalid data.
                LOGGER.error("Received invalid data: {}", err.getMessage());

                // Read was a failure, so we cycle the read buffer for further loop
                buffer.position(bufferForRead.position());
                buffer.compact();
                buffer.position(bufferForRead.remaining());

                // Nothing left after discarding means no frame can come without new input, so stop
                // and return null even if time remains.
                if (buffer.position() == 0) {
                    break;
                }

                bufferForRead = buffer.asReadOnlyBuffer();
                bufferForRead.flip();
            }
        }

        return null;
    }

    /**
     * Sends a frame through the write channel.
     *
     * @param frame the frame to send
     *
     * @throws IOException issue occurred when sending frame
     */
    @Override
    public void send(final Frame frame) throws IOException {
        ByteBuffer encoded = protocol.encode(frame);

        // Copying through a read-only view leaves encoded's position untouched, so the write below
        // still starts from its first byte.
        ByteBuffer roBuffer = encoded.asReadOnlyBuffer();
        byte[] toWrite = new byte[encoded.remaining()];
        roBuffer.get(toWrite);

        LOGGER.trace("Write: {}", StringUtils.convertBytesToHex(toWrite, "-"));
        writeChannel.write(encoded);

        if (frame.getDirection() == null) {
            frame.setDirection(Frame.Direction.OUTGOING);
        }
    }

    @Override
    public void close() throws IOException {
        // With the single-channel constructor both fields are the same channel, and closing it
        // again has no effect under the Channel contract.
        readChannel.close();
        writeChannel.close();
    }
}
