package com.zalrotix.connection.protocols;

import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.Frame;
import com.google.common.primitives.Shorts;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This class defines a WLink frame.<br>
 *
 * <pre>
 * ******************************************************
 * Length | Contents
 * Bytes  |
 * ----------------------------------------------------
 * 1      | Header
 * 1      | Sequence number
 * 2      | Receiver ID
 * 2      | Sender ID
 * 1      | Instruction | Command byte
 * 2      | Data length
 * n      | Data
 * 2      | CRC
 * ******************************************************
 * </pre>
 *
 */
public final class WlinkProtocolFrame extends Frame {

    private final byte sequence;
    private final byte[] senderId;
    private final byte[] receiverId;
    private final byte instruction;
    private final byte[] length;
    private final byte[] data;
    private final byte[] crc;

    /**
     * Return the first byte of a byte array.
     *
     * @param data the array
     * @return the first byte, or null if the array is empty
     */
    private Integer getFirstByte(final byte[] data) {
        Integer first;
        if (data.length > 0) {
            first = (int) data[0];
        } else {
            first = null;
        }
        return first;
    }

    private byte[] withoutFirstByte(final byte[] data) {
        if (data == null) {
            return null;
        }

        byte[] out = data;

        if (data.length > 0) {
            out = Arrays.copyOfRange(data, 1, data.length);
        }
        return out;
    }

    /**
     * Combine a command sub-command and data to create the frame data.
     *
     * @param cd sub-command and data.
     * @return frame data.
     */
    private byte[] toFrameData(CommandData cd) {
        Integer sCom = cd.getSubCommandValue();
        byte[] cdata = cd.getData();
        byte[] fData;
        // A sub-command becomes the first frame data byte: sub-command 0x02 with data {0x10, 0x20}
        // gives {0x02, 0x10, 0x20}. Without one, the command data array is used as is.
        if (sCom != null) {
            fData = new byte[cdata.length + 1];
            fData[0] = sCom.byteValue();
            System.arraycopy(cdata, 0, fData, 1, cdata.length);
        } else {
            fData = cdata;
        }
        return fData;
    }

    /**
     * Split frame data into sub-command and data, and associates them to a command value and
     * returns them as command data.
     *
     * @param commandValue the command value.
     * @param data the frame data
     * @return command data.
     */
    private CommandData toCommandData(final byte commandValue, final byte[] data) {
        byte[] commandData;
        Integer scommand = null;
        // The first frame data byte is always taken as the sub-command, masked to 0..255: {0x81,
        // 0x05} gives sub-command 129 and data {0x05}. Empty data gives a null sub-command.
        if (data.length > 0) {
            scommand = data[0] & 0xFF;
            commandData = Arrays.copyOfRange(data, 1, data.length);
        } else {
            commandData = new byte[0];
        }
        return new CommandData(commandValue & 0xFF, scommand, commandData);
    }

    public WlinkProtocolFrame(byte sequence, byte receiver, byte sender, CommandData commandData) {
        this.sequence = sequence;
        // Each two-byte ID is a fixed prefix byte followed by the one-byte address passed in.
        this.senderId = new byte[] { 0x0B, sender };
        this.receiverId = new byte[] { 0x0E, receiver };
        this.data = this.toFrameData(commandData);

        // Big-endian two-byte length: 300 data bytes give {0x01, 0x2C}. checkedCast throws
        // IllegalArgumentException above 32767 bytes.
        this.length = Shorts.toByteArray(Shorts.checkedCast(this.data.length));
        this.instruction = (byte) commandData.getCommandValue();

        // CRC computed over the frame without header
        ByteBuffer crcData = ByteBuffer.allocate(9 + this.data.length);
        // Put order follows the wire layout; the CRC depends on byte order.
        crcData.put(this.sequence);
        crcData.put(this.receiverId);
        crcData.put(this.senderId);
        crcData.put(this.instruction);
        crcData.put(this.length);
        crcData.put(this.data);
        // Limits the buffer to the bytes written, so the CRC covers only those.
        crcData.flip();
        short crc = WlinkProtocol.CRC16.getCRC(crcData);
        this.crc = Shorts.toByteArray(crc);

        // The command data keeps the sub-command separate, while this.data holds it merged.
        this.setCommandData(commandData);
    }

    /**
     * Constructor that creates a WLink frame from the given fields.
     *
     * @param sequence sequence
     * @param receiverId receiver id
     * @param senderId sender id
     * @param length frame length
     * @param crc frame CRC
     * @param instruction instruction
     * @param data instruction data
     */
    public WlinkProtocolFrame(byte sequence, byte[] receiverId, byte[] senderId, byte[] length,
            byte[] crc, byte instruction, byte[] data) {
        this.sequence = sequence;
        this.receiverId = receiverId;
        this.senderId = senderId;
        this.instruction = instruction;
        // Fields are stored as given; length and crc are neither recomputed nor checked against
        // data.
        this.data = data;
        this.crc = crc;
        this.length = length;

        this.setCommandData(this.toCommandData(instruction, data));
    }

    /**
     * Constructor that creates a WLink frame from the command value and data read in the given
     * buffer.
     *
     * @param data buffer containing the data representing the WLink frame.
     */
    public WlinkProtocolFrame(byte[] data) {
        // Byte 0, the header, is skipped. Needs at least 12 bytes; shorter buffers throw.
        this.sequence = data[1];
        this.receiverId = Arrays.copyOfRange(data, 2, 4);
        this.senderId = Arrays.copyOfRange(data, 4, 6);
        this.instruction = data[6];
        // Data ends three bytes before the end: two CRC bytes, then one final byte that is kept
        // nowhere. Example: a 16-byte buffer gives data at 9..12 and CRC at 13..14.
        this.data = Arrays.copyOfRange(data, 9, data.length - 2 - 1);
        this.crc = Arrays.copyOfRange(data, data.length - 2 - 1, data.length - 1);

        // The length field is stored but not used to size the data, and the CRC is not verified
        // here.
        this.length = Arrays.copyOfRange(data, 7, 9);

        this.setCommandData(toCommandData(this.instruction, this.data));
    }

    /**
     * @return the WLink command value.
     */
    public byte getInstruction() {
        return this.instruction;
    }

    /**
     * @return the data transferred to the command value.
     */
    public byte[] getData() {
        // Frame data, including the sub-command byte when present; the internal array is returned
        // without copying.
        return this.data;
    }

    @Override
    public String toString() {
        return String.format("WLinkProtocolFrame(instruction=%X, %d bytes)", this.instruction,
                this.data.length);
    }

    public byte getSequence() {
        return this.sequence;
    }

    public byte[] getSenderId() {
        return this.senderId;
    }

    public byte[] getReceiverId() {
        return this.receiverId;
    }

    public byte[] getLength() {
        return this.length;
    }

    public byte[] getCrc() {
        return this.crc;
    }
}
