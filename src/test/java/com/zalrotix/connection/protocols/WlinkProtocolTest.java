/*
 * Checks the WLink protocol that the provider lookup finds. A command sent over a loopback socket
 * pair must come back and be dispatched. The encoded frame must have the expected byte layout and
 * CRC. Decoding must wait for split frames, skip junk and bad frames, and refuse frames it cannot
 * handle. Each test takes a new protocol instance, and the second frame encoded by a new instance
 * carries sequence 1.
 */
package com.zalrotix.connection.protocols;

import com.zalrotix.administrative.commands.DispatcherUtil;
import com.zalrotix.administrative.commands.SendFile;
import com.zalrotix.connection.Frame;
import com.zalrotix.connection.Protocol;
import com.zalrotix.connection.TransportByteChannel;
import com.zalrotix.connection.dispatcher.DispatcherService;
import com.zalrotix.connection.protocols.spi.ProtocolProvider;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class WlinkProtocolTest {

    /**
     * Walks the registered providers and builds a new instance of the one named WLink, failing the
     * test when none is registered.
     */
    private static Protocol findWlink() {
        for (ProtocolProvider provider : ProtocolProvider.getProtocolProviders()) {
            if (provider.getProtocolName().equals("WLink")) {
                return provider.newProtocolInstance();
            }
        }
        throw new AssertionError("WLink not found by ProtocolProvider");
    }

    /**
     * Copies the bytes between position and limit and leaves the buffer at its limit.
     */
    private static byte[] bytes(ByteBuffer buffer) {
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    /**
     * Encodes a SendFile set-up command for file type 7 and the given size into raw frame bytes,
     * which the layout and decoding tests use as input.
     */
    private static byte[] encoded(Protocol protocol, int fileSize) throws Exception {
        return bytes(protocol.encode(protocol.getFrameForCommand(SendFile.init(7, fileSize))));
    }

    @Test
    void sendsAndDispatchesACommandOverALocalSocket() throws Exception {
        Protocol protocol = findWlink();
        assertEquals("WLink", protocol.getName());

        // What the host writes on one socket comes back to it through the other one
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket out = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket in = server.accept()) {
            // With a 50 ms timeout, a read on the accepted socket wakes with a
            // SocketTimeoutException instead of blocking until data comes.
            in.setSoTimeout(50);
            TransportByteChannel transport = new TransportByteChannel(
                    Channels.newChannel(in.getInputStream()), Channels.newChannel(out.getOutputStream()), protocol);
            DispatcherService service = new DispatcherService(transport);
            DispatcherUtil.registerAdministrativeCommands(service.getDispatcher());
            // These are copy-on-write lists because the service's listeners add to them from its
            // own thread while the test reads them.
            List<Frame> sent = new CopyOnWriteArrayList<>();
            List<Frame> received = new CopyOnWriteArrayList<>();
            service.setOnFrameSentListener(sent::add);
            service.setOnFrameReceivedListener(received::add);
            service.startAsync().awaitRunning();
            try {
                BlockingQueue<SendFile> commands = new LinkedBlockingQueue<>();
                // The listener is registered before sending, so the decoded SendFile that comes
                // back over the loopback lands in the queue.
                service.getDispatcher().addCommandListener(SendFile.class, commands::add);
                SendFile init = SendFile.init(3, 1234);
                service.send(init);
                // Waits up to two seconds; null here means the command never came back.
                SendFile back = commands.poll(2, TimeUnit.SECONDS);

                assertNotNull(back);
                assertEquals(SendFile.COMMAND, back.getCommandValue());
                assertEquals(SendFile.SCMD_SET_CONF, back.getSubCommandValue());
                assertArrayEquals(init.getData(), back.getData());
                // There is exactly one outgoing frame, since nothing answers the command and the
                // only other traffic is the echo of this frame.
                assertEquals(1, sent.size());
                assertEquals(Frame.Direction.OUTGOING, sent.get(0).getDirection());
                assertEquals(Frame.Direction.INCOMING, received.get(0).getDirection());
                // The received frame holds the very object that the dispatcher handed to the
                // listener.
                assertSame(back, received.get(0).getMatchedCommand());
            } finally {
                // Stopping in finally ends the service even when an assert fails, before the
                // sockets close.
                service.stopAsync().awaitTerminated();
            }
            // Stopping the service closes both channels
            assertFalse(transport.getReadChannel().isOpen());
            assertFalse(transport.getWriteChannel().isOpen());
        }
    }

    @Test
    void encodesTheFrameLayout() throws Exception {
        Protocol protocol = findWlink();
        // Encoding once first advances the sequence, so the frame checked below carries 1.
        encoded(protocol, 0);
        byte[] frame = encoded(protocol, 0x01020304);

        // Twelve bytes of framing surround the six data bytes: header, sequence, two address
        // pairs, command, a two-byte length, a two-byte CRC and the end byte.
        assertEquals(12 + 6, frame.length);
        assertEquals(WlinkProtocol.HEADER, frame[0]);
        assertEquals(1, frame[1]); // the second frame
        assertArrayEquals(new byte[]{0x0E, WlinkProtocol.READER_ID}, new byte[]{frame[2], frame[3]});
        assertArrayEquals(new byte[]{0x0B, WlinkProtocol.HOST_ID}, new byte[]{frame[4], frame[5]});
        assertEquals((byte) SendFile.COMMAND, frame[6]);
        // The length is big-endian and counts only the data bytes: the sub-command, the file type
        // and the 4-byte size.
        assertArrayEquals(new byte[]{0, 6}, new byte[]{frame[7], frame[8]});
        // The size 0x01020304 is written big-endian, giving 1, 2, 3, 4 after the sub-command and
        // type 7.
        assertArrayEquals(new byte[]{(byte) SendFile.SCMD_SET_CONF, 7, 1, 2, 3, 4},
                new byte[]{frame[9], frame[10], frame[11], frame[12], frame[13], frame[14]});
        // The CRC covers bytes 1 to 14, from the sequence through the data but not the header, and
        // is stored big-endian right after them.
        short crc = WlinkProtocol.CRC16.getCRC(ByteBuffer.wrap(frame, 1, 14));
        assertEquals(crc, ByteBuffer.wrap(frame, 15, 2).getShort());
        assertEquals(WlinkProtocol.END, frame[17]);
        // The standard check value of CRC-16/CCITT-FALSE
        assertEquals((short) 0x29B1, WlinkProtocol.CRC16.getCRC(ByteBuffer.wrap("123456789".getBytes())));
    }

    @Test
    void waitsForASplitFrame() throws Exception {
        Protocol protocol = findWlink();
        byte[] frame = encoded(protocol, 99);
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // Only the first five bytes arrive, which is less than a full header, so the decoder asks
        // for more.
        buffer.put(frame, 0, 5).flip();
        assertThrows(NeedMoreDataException.class, () -> protocol.decode(buffer));
        // Reopens the buffer after the five bytes and appends everything but the closing byte,
        // then flips it to read from the start again.
        buffer.limit(frame.length - 1).position(5);
        buffer.put(frame, 5, frame.length - 6).flip();
        assertThrows(NeedMoreDataException.class, () -> protocol.decode(buffer));
        // A decode that needs more data leaves the position where it was, so nothing is lost
        // before the next try.
        assertEquals(0, buffer.position());

        // Appends the missing end byte, so the whole frame is decoded and consumed exactly.
        buffer.limit(frame.length).position(frame.length - 1);
        buffer.put(frame[frame.length - 1]).flip();
        WlinkProtocolFrame decoded = (WlinkProtocolFrame) protocol.decode(buffer);
        assertEquals(frame.length, buffer.position());
        assertArrayEquals(SendFile.init(7, 99).getData(), decoded.getCommandData().getData());
    }

    @Test
    void skipsBytesBeforeAHeaderAndFramesWithABadCrc() throws Exception {
        Protocol protocol = findWlink();
        byte[] bad = encoded(protocol, 1);
        // Flips a bit in the file type byte, so the data no longer matches the frame's CRC.
        bad[10] ^= 0x40;
        byte[] good = encoded(protocol, 2);
        ByteBuffer buffer = ByteBuffer.allocate(64);
        buffer.put(new byte[]{0x55, 0x66}).put(bad).put(good).flip();

        // The first call drops the two junk bytes and stops at the bad frame's header.
        assertThrows(InvalidDataException.class, () -> protocol.decode(buffer));
        assertEquals(2, buffer.position());
        // The second call rejects the bad frame on its CRC and consumes all of it, which leaves
        // the good frame next.
        assertThrows(InvalidDataException.class, () -> protocol.decode(buffer));
        assertEquals(2 + bad.length, buffer.position());

        // The transport skips the invalid bytes as the protocol consumes them
        buffer.rewind();
        // Rewind keeps the limit set by the flip, so the stream holds all 38 bytes; reading needs
        // no write channel.
        TransportByteChannel transport = new TransportByteChannel(
                Channels.newChannel(new ByteArrayInputStream(bytes(buffer))), null, findWlink());
        Frame frame = transport.readFrame(1, TimeUnit.SECONDS);
        assertArrayEquals(SendFile.init(7, 2).getData(), frame.getCommandData().getData());
    }

    @Test
    void refusesAFrameWithoutItsClosingByteAndOtherProtocolsFrames() throws Exception {
        Protocol protocol = findWlink();
        byte[] frame = encoded(protocol, 5);
        // Overwrites only the end byte, which lies outside the CRC, so the frame's length and CRC
        // still hold but its closing byte is missing.
        frame[frame.length - 1] = 0x00;
        ByteBuffer buffer = ByteBuffer.wrap(frame);
        assertThrows(InvalidDataException.class, () -> protocol.decode(buffer));
        // Only the header byte is consumed, so the next decode searches for a header from the very
        // next byte.
        assertEquals(1, buffer.position());

        // An anonymous Frame is not a WLink frame, so encoding refuses it.
        assertThrows(ProtocolException.class, () -> protocol.encode(new Frame() { }));
    }
}
