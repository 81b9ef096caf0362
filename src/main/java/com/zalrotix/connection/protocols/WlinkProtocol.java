package com.zalrotix.connection.protocols;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.Frame;
import com.zalrotix.connection.Protocol;

import java.nio.ByteBuffer;

/**
 * The WLink protocol: reads and writes {@link WlinkProtocolFrame}s.<br>
 * On the wire, a frame is the header byte, the fields laid out in {@link WlinkProtocolFrame}
 * and the closing byte.
 */
public class WlinkProtocol extends Protocol {

    public static final byte HEADER = 0x02;
    public static final byte END = 0x03;
    public static final byte HOST_ID = 0x01;
    public static final byte READER_ID = 0x02;

    // Header, sequence, receiver id, sender id, instruction and data length
    private static final int FIELDS_SIZE = 9;
    // Fields, CRC and closing byte
    private static final int FRAME_OVERHEAD = FIELDS_SIZE + 2 + 1;

    /**
     * Increments for each frame built and wraps from 127 to -128, cycling through 256 values.
     */
    private byte sequence = 0;

    /**
     * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF).
     */
    public static final class CRC16 {
        /**
         * @param data the bytes between the buffer's position and its limit, left unconsumed
         * @return the CRC of these bytes
         */
        public static short getCRC(final ByteBuffer data) {
            int crc = 0xFFFF;
            // Absolute gets leave the buffer's position where it was.
            for (int i = data.position(); i < data.limit(); i++) {
                crc ^= (data.get(i) & 0xFF) << 8;
                for (int bit = 0; bit < 8; bit++) {
                    crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                }
            }
            return (short) crc;
        }
    }

    @Override
    public String getName() {
        return "WLink";
    }

    @Override
    public ByteBuffer encode(final Frame frame) throws ProtocolException {
        if (!(frame instanceof WlinkProtocolFrame)) {
            throw new ProtocolException("Not a WLink frame: " + frame);
        }
        final WlinkProtocolFrame wlinkFrame = (WlinkProtocolFrame) frame;
        final ByteBuffer buffer = ByteBuffer.allocate(FRAME_OVERHEAD + wlinkFrame.getData().length);
        buffer.put(HEADER);
        buffer.put(wlinkFrame.getSequence());
        buffer.put(wlinkFrame.getReceiverId());
        buffer.put(wlinkFrame.getSenderId());
        buffer.put(wlinkFrame.getInstruction());
        buffer.put(wlinkFrame.getLength());
        buffer.put(wlinkFrame.getData());
        buffer.put(wlinkFrame.getCrc());
        buffer.put(END);
        // Flipped so the buffer can be written from its first byte.
        buffer.flip();
        onFrameEncoded(frame);
        return buffer;
    }

    @Override
    public Frame decode(final ByteBuffer data) throws NeedMoreDataException, InvalidDataException {
        final int start = data.position();
        // NeedMoreDataException always leaves the position at start, so the same bytes are decoded
        // again once more have arrived.
        if (!data.hasRemaining()) {
            throw new NeedMoreDataException();
        }
        // Garbage is dropped up to the next header, or up to the limit if there is none.
        if (data.get(start) != HEADER) {
            // Skip everything up to the next header
            while (data.hasRemaining() && data.get(data.position()) != HEADER) {
                data.get();
            }
            throw new InvalidDataException("No header, skipped " + (data.position() - start) + " bytes");
        }
        if (data.remaining() < FIELDS_SIZE) {
            throw new NeedMoreDataException();
        }
        // The data length is the last two fields bytes, read big-endian and unsigned (0 to 65535).
        final int length = data.getShort(start + FIELDS_SIZE - 2) & 0xFFFF;
        final int size = FRAME_OVERHEAD + length;
        if (data.remaining() < size) {
            throw new NeedMoreDataException();
        }
        if (data.get(start + size - 1) != END) {
            // The header was not the start of a frame
            data.position(start + 1);
            throw new InvalidDataException("No closing byte after " + length + " data bytes");
        }

        final ByteBuffer covered = data.duplicate();
        // The CRC covers everything after the header up to the end of the data. The header, the
        // CRC itself and the closing byte are left out.
        covered.position(start + 1).limit(start + FIELDS_SIZE + length);
        final short crc = CRC16.getCRC(covered);
        if (data.getShort(start + FIELDS_SIZE + length) != crc) {
            // A whole frame with a bad CRC is dropped, not searched again from inside.
            data.position(start + size);
            throw new InvalidDataException("CRC mismatch");
        }

        final byte[] bytes = new byte[size];
        data.get(bytes);
        final WlinkProtocolFrame frame = new WlinkProtocolFrame(bytes);
        onFrameDecoded(frame);
        return frame;
    }

    @Override
    public Frame getFrameForCommand(final Command command) throws ProtocolException {
        return new WlinkProtocolFrame(sequence++, READER_ID, HOST_ID, command.getCommandData());
    }
}
