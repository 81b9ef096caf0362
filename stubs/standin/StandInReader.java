/*
 * STAND-IN for the payment card reader device, which these machines lack. It is not part of the
 * library. It listens on a localhost TCP port, serves one host connection at a time, speaks WLink
 * through the library's own protocol classes, and answers each command from its own state (clock,
 * kernels, accepted file types, logs) and the request. A ReadyForSales runs a transaction by the
 * plain rules listed in the README.
 */
package standin;

import com.zalrotix.administrative.commands.CleanTorns;
import com.zalrotix.administrative.commands.GetConfList;
import com.zalrotix.administrative.commands.GetDateTime;
import com.zalrotix.administrative.commands.GetFirmwareVersion;
import com.zalrotix.administrative.commands.GetKernelInfos;
import com.zalrotix.administrative.commands.ResetTransactionLogs;
import com.zalrotix.administrative.commands.SendFile;
import com.zalrotix.administrative.commands.SetDateTime;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.TransportByteChannel;
import com.zalrotix.connection.protocols.WlinkProtocol;
import com.zalrotix.connection.protocols.WlinkProtocolFrame;
import com.zalrotix.transaction.TransactionType;
import com.zalrotix.transaction.commands.CancelTransaction;
import com.zalrotix.transaction.commands.DisplayLed;
import com.zalrotix.transaction.commands.DisplayMenuRequest;
import com.zalrotix.transaction.commands.DisplayTextRequest;
import com.zalrotix.transaction.commands.GetAmountRequest;
import com.zalrotix.transaction.commands.NotifyKernelId;
import com.zalrotix.transaction.commands.OnlineRequest;
import com.zalrotix.transaction.commands.OutcomeParameter;
import com.zalrotix.transaction.commands.PinRequest;
import com.zalrotix.transaction.commands.ReadyForSales;
import com.zalrotix.transaction.commands.ReceiptData;
import com.zalrotix.utils.bcd.BCD;
import com.zalrotix.utils.common.StringUtils;
import com.zalrotix.utils.tlv.TlvException;
import com.zalrotix.utils.tlv.TlvItem;
import com.zalrotix.utils.tlv.TlvParser;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class StandInReader implements Closeable {

    public static final int DEFAULT_PORT = 9100;

    // Transaction statuses, the sub-command of the answer to ReadyForSales
    public static final int APPROVED = 0x00;
    public static final int DECLINED = 0x01;
    public static final int CANCELLED = 0x02;
    public static final int TIMED_OUT = 0x03;

    static final BigDecimal CVM_LIMIT = new BigDecimal("50.00");
    static final BigDecimal FLOOR_LIMIT = new BigDecimal("100.00");

    private static final int SUCCESS = 0x00;
    private static final int FAILURE = 0xFF;
    private static final int DEK_DET = 0xF7;
    private static final int CHUNK_SIZE = 1024;
    private static final int END_REQUESTED = 148;

    private static final class End extends Exception {
        final int status;

        End(int status) {
            this.status = status;
        }
    }

    private static final class Kernel {
        final GetKernelInfos.Kernel kernel;
        final boolean enabled;
        final String checksum;
        final String version;
        final String configChecksum;

        Kernel(GetKernelInfos.Kernel kernel, boolean enabled, String checksum, String version,
               String configChecksum) {
            this.kernel = kernel;
            this.enabled = enabled;
            this.checksum = checksum;
            this.version = version;
            this.configChecksum = configChecksum;
        }
    }

    private final String firmwareVersion = "STANDIN-WLINK 1.4.2";
    private final List<Kernel> kernels = Arrays.asList(
            new Kernel(GetKernelInfos.Kernel.PAYWAVE, true, "5C1D02AE", "2.1.3#118", "90E1"),
            new Kernel(GetKernelInfos.Kernel.MCL, true, "7A44C310", "3.1.1#204", "1F07"),
            new Kernel(GetKernelInfos.Kernel.CONTACT, true, "0B9E6F21", "4.3.0#57", "C2D4"),
            new Kernel(GetKernelInfos.Kernel.JCB, false, "E3370B5A", "1.4.0#12", "0000"));
    private final Map<Integer, String> fileTypes = new LinkedHashMap<>();
    private final List<String> transactionLog = new ArrayList<>();
    private int tornTransactions;
    private long clockOffsetMillis;

    // The file being received
    private int fileType = -1;
    private int fileSize;
    private int fileReceived;

    private final ServerSocket server;
    private final int promptTimeoutMillis;
    private Socket socket;
    private TransportByteChannel transport;
    private byte sequence;

    public StandInReader(int port, int promptTimeoutMillis) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        this.promptTimeoutMillis = promptTimeoutMillis;
        fileTypes.put(0x01, "EMV configuration");
        fileTypes.put(0x02, "CA public keys");
        fileTypes.put(0x03, "Terminal settings");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        int promptTimeout = args.length > 1 ? Integer.parseInt(args[1]) : 30_000;
        StandInReader reader = new StandInReader(port, promptTimeout);
        System.out.println("Stand-in reader listening on localhost:" + reader.getPort());
        reader.serve();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Serves the host connections, one at a time, in a thread of its own.
     */
    public StandInReader start() {
        Thread thread = new Thread(() -> {
            try {
                serve();
            } catch (IOException e) {
                // Closed
            }
        }, "stand-in-reader");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void serve() throws IOException {
        while (!server.isClosed()) {
            try (Socket accepted = server.accept()) {
                socket = accepted;
                transport = new TransportByteChannel(Channels.newChannel(accepted.getInputStream()),
                        Channels.newChannel(accepted.getOutputStream()), new WlinkProtocol());
                while (true) {
                    WlinkProtocolFrame frame = (WlinkProtocolFrame) transport.readFrame(1, TimeUnit.DAYS);
                    if (frame != null) {
                        handle(frame);
                    }
                }
            } catch (IOException e) {
                log("Host connection closed: " + e.getMessage());
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (socket != null) {
            socket.close();
        }
    }

    private static void log(String message) {
        System.out.println("[stand-in reader] " + message);
    }

    private void send(int command, Integer subCommand, byte[] data) throws IOException {
        transport.send(new WlinkProtocolFrame(sequence++, WlinkProtocol.HOST_ID, WlinkProtocol.READER_ID,
                new CommandData(command, subCommand, data)));
    }

    private void fail(int command, String message) throws IOException {
        log(message);
        send(command, FAILURE, message.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] text(String... strings) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : strings) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            out.write(0);
        }
        return out.toByteArray();
    }

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffsetMillis);
    }

    private static byte[] dateToBcd(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return BCD.stringToBCD(String.format("%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
    }

    /**
     * Answers one command; {@code data} is the frame data: the sub-command byte, if any, then the data.
     */
    private void handle(WlinkProtocolFrame frame) throws IOException {
        int command = frame.getInstruction() & 0xFF;
        byte[] data = frame.getData();
        switch (command) {
            case GetFirmwareVersion.COMMAND:
                if (data.length != 0) {
                    fail(command, "GetFirmwareVersion takes no data");
                } else {
                    send(command, SUCCESS, firmwareVersion.getBytes(StandardCharsets.UTF_8));
                }
                break;
            case GetDateTime.COMMAND:
                if (data.length != 0) {
                    fail(command, "GetDateTime takes no data");
                } else {
                    send(command, SUCCESS, dateToBcd(now()));
                }
                break;
            case SetDateTime.COMMAND:
                setDateTime(data);
                break;
            case GetKernelInfos.COMMAND:
                if (!Arrays.equals(data, new byte[]{SUCCESS})) {
                    fail(command, "Invalid GetKernelInfos request");
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (Kernel k : kernels) {
                        out.write(k.kernel.getId() | (k.enabled ? 0x80 : 0));
                        byte[] strings = text(k.checksum, k.version, k.configChecksum);
                        out.write(strings, 0, strings.length);
                    }
                    send(command, GetKernelInfos.SCMD_DATA, out.toByteArray());
                }
                break;
            case GetConfList.COMMAND:
                if (!Arrays.equals(data, new byte[]{SUCCESS})) {
                    fail(command, "Invalid GetConfList request");
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (Map.Entry<Integer, String> type : fileTypes.entrySet()) {
                        out.write(type.getKey());
                        byte[] name = text(type.getValue());
                        out.write(name, 0, name.length);
                    }
                    send(command, GetConfList.SCMD_DATA, out.toByteArray());
                }
                break;
            case SendFile.COMMAND:
                sendFile(data);
                break;
            case ResetTransactionLogs.COMMAND:
                if (!Arrays.equals(data, new byte[]{(byte) 0x8E})) {
                    fail(command, "Invalid ResetTransactionLogs request");
                } else {
                    log("Reset " + transactionLog.size() + " transaction logs");
                    transactionLog.clear();
                    send(command, SUCCESS, new byte[0]);
                }
                break;
            case CleanTorns.COMMAND:
                if (data.length != 0) {
                    fail(command, "CleanTorns takes no data");
                } else {
                    log("Cleaned " + tornTransactions + " torn transactions");
                    tornTransactions = 0;
                    send(command, SUCCESS, new byte[0]);
                }
                break;
            case ReadyForSales.COMMAND:
                runTransaction(data);
                break;
            case CancelTransaction.COMMAND:
            case GetAmountRequest.COMMAND:
            case DisplayMenuRequest.COMMAND:
            case PinRequest.COMMAND:
            case OnlineRequest.COMMAND:
            case DEK_DET:
                log(String.format("No transaction waits for command 0x%02X, ignored", command));
                break;
            default:
                fail(command, String.format("Unknown command 0x%02X", command));
        }
    }

    private void setDateTime(byte[] data) throws IOException {
        // SetDateTime has no sub-command: its 7 bytes are all in the frame data
        Date date = data.length == 7 ? BCD.bcdToDate(data) : null;
        if (date == null) {
            fail(SetDateTime.COMMAND, "SetDateTime expects 7 BCD bytes, got " + data.length);
            return;
        }
        clockOffsetMillis = date.getTime() - System.currentTimeMillis();
        log("Clock set to " + date);
        send(SetDateTime.COMMAND, SUCCESS, new byte[0]);
    }

    private void sendFile(byte[] data) throws IOException {
        int subCommand = data.length > 0 ? data[0] & 0xFF : -1;
        if (subCommand == SendFile.SCMD_SET_CONF && data.length == 6) {
            ByteBuffer init = ByteBuffer.wrap(data, 1, 5);
            int type = init.get() & 0xFF;
            if (!fileTypes.containsKey(type)) {
                fail(SendFile.COMMAND, String.format("File type 0x%02X is not accepted", type));
                return;
            }
            fileType = type;
            fileSize = init.getInt();
            fileReceived = 0;
            send(SendFile.COMMAND, SendFile.SCMD_DATA, ByteBuffer.allocate(4).putInt(CHUNK_SIZE).array());
        } else if (subCommand == SendFile.SCMD_DATA && fileType >= 0 && data.length - 1 <= CHUNK_SIZE) {
            fileReceived += data.length - 1;
            send(SendFile.COMMAND, fileReceived >= fileSize ? END_REQUESTED : SUCCESS, new byte[0]);
        } else if (subCommand == SUCCESS && data.length == 1 && fileType >= 0) {
            log(String.format("Received a %s file (type 0x%02X): %d bytes", fileTypes.get(fileType), fileType,
                    fileReceived));
            fileType = -1;
            send(SendFile.COMMAND, SUCCESS, new byte[0]);
        } else {
            fail(SendFile.COMMAND, "Unexpected SendFile request");
        }
    }

    /**
     * Waits for the host's answer to a prompt, and answers the other commands meanwhile.
     *
     * @return the frame data of the answer
     * @throws End CANCELLED on CancelTransaction, TIMED_OUT when no answer came in time
     */
    private byte[] await(int command) throws IOException, End {
        long deadline = System.currentTimeMillis() + promptTimeoutMillis;
        while (true) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new End(TIMED_OUT);
            }
            WlinkProtocolFrame frame;
            socket.setSoTimeout((int) left);
            try {
                frame = (WlinkProtocolFrame) transport.readFrame(left, TimeUnit.MILLISECONDS);
            } catch (SocketTimeoutException e) {
                continue;
            } finally {
                socket.setSoTimeout(0);
            }
            if (frame == null) {
                continue;
            }
            int value = frame.getInstruction() & 0xFF;
            if (value == command) {
                return frame.getData();
            } else if (value == CancelTransaction.COMMAND) {
                throw new End(CANCELLED);
            }
            handle(frame);
        }
    }

    private static boolean absent(byte[] bcdAmount) {
        return bcdAmount[0] == (byte) 0xFF || bcdAmount[0] == (byte) 0xEE;
    }

    private static BigDecimal amount(byte[] bcdAmount) {
        return absent(bcdAmount) ? BigDecimal.ZERO
                : new BigDecimal(new BigInteger(StringUtils.convertBytesToHex(bcdAmount)), 2);
    }

    private static void tlv(ByteArrayOutputStream out, String tag, byte[] value) {
        byte[] tagBytes = StringUtils.convertHexToBytes(tag);
        out.write(tagBytes, 0, tagBytes.length);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] transactionData(byte[] amount, byte[] amountOther, byte[] currency, byte type) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        tlv(data, "9F02", amount);
        tlv(data, "9F03", amountOther);
        tlv(data, "5F2A", currency);
        tlv(data, "9C", new byte[]{type});
        return data.toByteArray();
    }

    /**
     * Runs a transaction for a ReadyForSales request (it has no sub-command: the frame data is the
     * whole request) and answers it at the end.
     */
    private void runTransaction(byte[] request) throws IOException {
        if (request.length != 49) {
            fail(ReadyForSales.COMMAND, "ReadyForSales expects 49 bytes, got " + request.length);
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(request);
        byte type = in.get();
        byte[] currency = new byte[2];
        byte[] amount = new byte[6];
        byte[] amountOther = new byte[6];
        in.get(currency).get(amount).get(amountOther);
        in.position(in.position() + 12 + 1); // balances and category
        int flags = in.get();
        String merchantData = new String(request, in.position(), in.remaining(), StandardCharsets.UTF_8).trim();
        boolean forceOnline = (flags & 0x01) != 0;
        boolean entryPoint = (flags & 0x02) != 0;
        boolean serverOffline = (flags & 0x04) != 0;
        List<Kernel> enabled = new ArrayList<>();
        for (Kernel k : kernels) {
            if (k.enabled) {
                enabled.add(k);
            }
        }
        Kernel kernel = enabled.get(0);
        ByteArrayOutputStream dets = new ByteArrayOutputStream();
        String authorizationCode = null;
        int status;

        send(DisplayTextRequest.COMMAND, DisplayTextRequest.SCMD_DISPLAY_TEXT, text("PRESENT CARD"));
        send(DisplayLed.COMMAND, DisplayLed.RC_LED_ON, new byte[]{0x01, 0x00, 5, 5, 0x01});
        try {
            if (entryPoint) {
                kernel = enabled.get(selectApplication(enabled));
            }
            send(NotifyKernelId.COMMAND, SUCCESS, new byte[]{(byte) kernel.kernel.getId()});
            if (absent(amount)) {
                send(GetAmountRequest.COMMAND, SUCCESS,
                        new byte[]{1, (byte) (type == TransactionType.CASHBACK.getValue() ? 1 : 0)});
                byte[] answer = await(GetAmountRequest.COMMAND);
                if (answer.length != 13) {
                    throw new End(CANCELLED);
                }
                amount = Arrays.copyOfRange(answer, 1, 7);
                amountOther = Arrays.copyOfRange(answer, 7, 13);
            }
            if (absent(amountOther)) {
                amountOther = new byte[6];
            }
            byte[] data = transactionData(amount, amountOther, currency, type);
            if (kernel.kernel == GetKernelInfos.Kernel.MCL) {
                // Data exchange: the DEK, then one DekDet per DET value until the last one
                send(DEK_DET, SUCCESS, data);
                byte[] det;
                do {
                    det = await(DEK_DET);
                    dets.write(det, 3, det.length - 3);
                } while (det[1] < det[2]);
            }
            if (amount(amount).compareTo(CVM_LIMIT) > 0) {
                send(PinRequest.COMMAND, SUCCESS, new byte[0]);
                if (await(PinRequest.COMMAND)[0] != (byte) PinRequest.SCMD_PIN) {
                    throw new End(CANCELLED);
                }
            }
            if (!forceOnline && amount(amount).compareTo(FLOOR_LIMIT) <= 0) {
                authorizationCode = "Y1";
            } else if (serverOffline) {
                send(OnlineRequest.COMMAND, OnlineRequest.SCMD_DELAYED_AUTHORIZATION, data);
                authorizationCode = "Y3";
            } else {
                send(OnlineRequest.COMMAND, OnlineRequest.SCMD_ONLINE_REQUEST, data);
                authorizationCode = authorizationCode(await(OnlineRequest.COMMAND));
                if (authorizationCode == null) {
                    send(OnlineRequest.COMMAND, OnlineRequest.SCMD_ONLINE_REVERSAL, data);
                    authorizationCode = "Z1";
                }
            }
            status = Arrays.asList("00", "Y1", "Y3").contains(authorizationCode) ? APPROVED : DECLINED;
        } catch (End end) {
            status = end.status;
            tornTransactions++;
        }

        send(DisplayTextRequest.COMMAND, DisplayTextRequest.SCMD_DISPLAY_CLEAR, new byte[0]);
        send(DisplayLed.COMMAND, 0x00, new byte[5]);
        byte[] outcome = new byte[8];
        outcome[0] = (byte) (status == APPROVED ? 0x10 : status == DECLINED ? 0x20 : 0x40);
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        tlv(tlv, "DF8129", outcome);
        send(OutcomeParameter.COMMAND, SUCCESS, tlv.toByteArray());
        byte[] message = new byte[22];
        message[0] = (byte) (status == APPROVED ? 0x03 : 0x07);
        tlv.reset();
        tlv(tlv, "DF8116", message);
        send(OutcomeParameter.COMMAND, 127, tlv.toByteArray());

        tlv.reset();
        byte[] data = transactionData(amount, amountOther, currency, type);
        tlv.write(data, 0, data.length);
        if (authorizationCode != null) {
            tlv(tlv, "8A", authorizationCode.getBytes(StandardCharsets.US_ASCII));
            String result = (status == APPROVED ? "APPROVED " : "DECLINED ") + authorizationCode;
            for (String line : new String[]{merchantData, "AMOUNT " + amount(amount) + " CURRENCY "
                    + StringUtils.convertBytesToHex(currency).substring(1), result}) {
                send(ReceiptData.COMMAND, SUCCESS, line.getBytes(StandardCharsets.UTF_8));
            }
        }
        transactionLog.add(merchantData);
        log(String.format("Transaction %s ended with status 0x%02X", merchantData, status));

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(kernel.kernel.getId());
        byte[] date = dateToBcd(now());
        answer.write(date, 0, date.length);
        answer.write(dets.toByteArray(), 0, dets.size());
        answer.write(tlv.toByteArray(), 0, tlv.size());
        send(ReadyForSales.COMMAND, status, answer.toByteArray());
    }

    /**
     * Shows the application selection menu, the enabled kernels' names.
     *
     * @return the index chosen
     */
    private int selectApplication(List<Kernel> enabled) throws IOException, End {
        String[] menu = new String[enabled.size() + 1];
        menu[0] = "SELECT APPLICATION";
        for (int i = 0; i < enabled.size(); i++) {
            menu[i + 1] = enabled.get(i).kernel.getName();
        }
        send(DisplayMenuRequest.COMMAND, DisplayMenuRequest.SCMD_UI_MENU, text(menu));
        byte[] answer;
        try {
            answer = await(DisplayMenuRequest.COMMAND);
        } catch (End end) {
            if (end.status == TIMED_OUT) {
                send(DisplayMenuRequest.COMMAND, DisplayMenuRequest.SCMD_TIMEOUT, new byte[0]);
            }
            throw end;
        }
        if (answer.length != 2 || answer[0] != (byte) DisplayMenuRequest.SCMD_UI_MENU
                || answer[1] < 0 || answer[1] >= enabled.size()) {
            throw new End(CANCELLED);
        }
        return answer[1];
    }

    /**
     * @return the authorization response code (tag 8A) of the online answer: Z3 for an empty answer
     * (unable to go online), null when the answer has none or is no TLV
     */
    private static String authorizationCode(byte[] answer) {
        if (answer.length == 0) {
            return "Z3";
        }
        try {
            for (TlvItem item : TlvParser.decode(answer, 0)) {
                if (item.getTag().toHexString().equals("8A")) {
                    return new String(item.getValue(), StandardCharsets.US_ASCII);
                }
            }
        } catch (TlvException e) {
            // No TLV
        }
        return null;
    }
}
