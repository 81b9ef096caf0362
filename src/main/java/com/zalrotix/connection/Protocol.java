package com.zalrotix.connection;

import com.zalrotix.connection.protocols.InvalidDataException;
import com.zalrotix.connection.protocols.NeedMoreDataException;
import com.zalrotix.connection.protocols.ProtocolException;

import java.nio.ByteBuffer;

/**
 * TransportByteChannel relies on decode advancing the buffer position past every consumed or
 * discarded byte; the position after NeedMoreDataException is ignored.
 */
@SuppressWarnings("PMD.FieldDeclarationsShouldBeAtStartOfClass")
public abstract class Protocol {
    public Protocol() {
    }

    /**
     * Get the name of this protocol as String.
     *
     * @return the name of this protocol as String
     */
    public abstract String getName();

    /**
     * Encoding function.
     * Encode a Frame into a ByteBuffer.
     *
     * @param frame the Frame to encode
     * @return a ByteBuffer containing encoded frame
     * @throws ProtocolException other issue occurred when encoding frame
     */
    public abstract ByteBuffer encode(final Frame frame) throws ProtocolException;

    /**
     * Decoding function.
     * Decode a Frame from a ByteBuffer. The ByteBuffer is used from its current position.
     * If a frame was successfully read, its bytes are consumed immediately.
     *
     * @param data ByteBuffer containing bytes from which frames should be decoded
     * @return the frame that was successfully decoded from ByteBuffer
     * @throws NeedMoreDataException a number of data could be read but is not enough for frame
     *      detection.
     * @throws InvalidDataException one or more invalid bytes was decoded and stream is invalid.
     */
    public abstract Frame decode(final ByteBuffer data)
            throws NeedMoreDataException, InvalidDataException;

    /**
     * Get an instance of a protocol frame based on a command.
     *
     * @param command basis for this protocol frame creation
     *
     * @return a protocol frame instance based on this specific protocol implementation
     *
     * @throws ProtocolException a problem was found and it's not possible to get a response
     */
    public abstract Frame getFrameForCommand(final Command command) throws ProtocolException;


    /**
     * Hook for subclasses; the base implementation does nothing.
     */
    protected void onFrameEncoded(final Frame frame) {
        // Hook method, does nothing by default
    }

    /**
     * Hook for subclasses; the base implementation does nothing.
     */
    protected void onFrameDecoded(final Frame frame) {
        // Hook method, does nothing by default
    }
}
