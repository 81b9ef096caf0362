/*
 * Connects to a card reader over TCP with the "WLink" protocol found through the ProtocolProvider
 * lookup, registers the administrative and transaction commands on the dispatcher, and runs a demo
 * session. main reads optional arguments and then works in two phases on one DispatcherService.
 * First it runs a ChainExecutor of administrative commands, each wrapped with printing listeners.
 * Then it runs one purchase through TransactionManager, whose events PrintingListener prints and
 * answers with fixed replies. CountDownLatches with timeouts carry the asynchronous callbacks back
 * to the main thread, and main stops the service in a finally block.
 */
package com.zalrotix.example;

import com.zalrotix.administrative.SendFileExecutor;
import com.zalrotix.administrative.commands.CleanTorns;
import com.zalrotix.administrative.commands.GetConfList;
import com.zalrotix.administrative.commands.GetDateTime;
import com.zalrotix.administrative.commands.GetFirmwareVersion;
import com.zalrotix.administrative.commands.GetKernelInfos;
import com.zalrotix.administrative.commands.ResetTransactionLogs;
import com.zalrotix.administrative.commands.SetDateTime;
import com.zalrotix.connection.Protocol;
import com.zalrotix.connection.TransportByteChannel;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.dispatcher.DispatcherService;
import com.zalrotix.connection.executor.AbstractExecutor;
import com.zalrotix.connection.executor.ChainExecutor;
import com.zalrotix.connection.protocols.spi.ProtocolProvider;
import com.zalrotix.transaction.TransactionListener;
import com.zalrotix.transaction.TransactionManager;
import com.zalrotix.transaction.TransactionType;
import com.zalrotix.transaction.commands.DisplayLed;
import com.zalrotix.transaction.events.DekRequestEvent;
import com.zalrotix.transaction.events.DelayedAuthorizationEvent;
import com.zalrotix.transaction.events.DisplayMenuRequestEvent;
import com.zalrotix.transaction.events.DisplayTextRequestEvent;
import com.zalrotix.transaction.events.GetAmountRequestEvent;
import com.zalrotix.transaction.events.NotifyKernelIdEvent;
import com.zalrotix.transaction.events.OnlineRequestEvent;
import com.zalrotix.transaction.events.OnlineReversalEvent;
import com.zalrotix.transaction.events.OutcomeReceivedEvent;
import com.zalrotix.transaction.events.PinRequestEvent;
import com.zalrotix.transaction.events.ReceiptDataEvent;
import com.zalrotix.transaction.events.TransactionFinishedEvent;
import com.zalrotix.transaction.events.TransactionStartedEvent;
import com.zalrotix.utils.common.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Connects to a reader (by default the stand-in reader on localhost:9100), runs the administrative
 * commands, then one purchase.
 * <p>
 * Arguments: [host] [port] [amount] [currency code] [merchant data] [file to send]
 */
public class ReaderExample {

    /**
     * Connects to the reader and starts the dispatcher service, with every command registered.
     */
    public static DispatcherService connect(String host, int port) throws IOException {
        // protocol stays null if no provider is named "WLink"; when several match, the loop keeps
        // the last one.
        Protocol protocol = null;
        for (ProtocolProvider provider : ProtocolProvider.getProtocolProviders()) {
            if (provider.getProtocolName().equals("WLink")) {
                protocol = provider.newProtocolInstance();
            }
        }
        // Throws IOException if nothing accepts a connection at host:port, before any service
        // exists.
        Socket socket = new Socket(host, port);
        // A short read timeout lets the service dispatch "no frame" and the executors time out
        socket.setSoTimeout(50);
        // The service reads and writes through channels wrapped around the socket streams, framed
        // by the chosen protocol.
        DispatcherService service = new DispatcherService(new TransportByteChannel(
                Channels.newChannel(socket.getInputStream()), Channels.newChannel(socket.getOutputStream()),
                protocol));
        // Both command sets are registered before startAsync, so the dispatcher already knows
        // every command class when the service begins running.
        com.zalrotix.administrative.commands.DispatcherUtil.registerAdministrativeCommands(service.getDispatcher());
        com.zalrotix.transaction.commands.DispatcherUtil.registerTransactionCommands(service.getDispatcher());
        // Blocks until the service reports running; the caller owns the returned service and must
        // stop it, as main and StandInTestBase do.
        service.startAsync().awaitRunning();
        return service;
    }

    /**
     * Default printer: prints the result, or "done" when the result is null, as for commands with
     * a Void result such as SetDateTime. It returns the same executor so it can be passed inline
     * to ChainExecutor.
     */
    private static <T> AbstractExecutor<T> printing(String name, AbstractExecutor<T> executor) {
        return printing(name, executor, result -> System.out.println(name + ": " + (result != null ? result : "done")));
    }

    /**
     * Sets both listeners on the given executor; errors always print as "<name> failed: <error>",
     * and only the result printer varies.
     */
    private static <T> AbstractExecutor<T> printing(String name, AbstractExecutor<T> executor,
                                                    AbstractExecutor.ResultListener<T> print) {
        executor.setResultListener(print);
        executor.setErrorListener(error -> System.out.println(name + " failed: " + error));
        return executor;
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "localhost";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9100;
        BigDecimal amount = new BigDecimal(args.length > 2 ? args[2] : "62.50");
        String currency = args.length > 3 ? args[3] : "978";
        String merchantData = args.length > 4 ? args[4] : "ORDER-0001";
        // Without a path, the 3000 bytes hold i cast to byte, which repeats 0..255 with
        // wraparound; index 300 holds 44 and index 256 holds 0.
        byte[] file = new byte[3000];
        if (args.length > 5) {
            file = Files.readAllBytes(Paths.get(args[5]));
        } else {
            for (int i = 0; i < file.length; i++) {
                file[i] = (byte) i;
            }
        }

        // Connecting happens outside the try, so a failed connection propagates with no service to
        // stop.
        DispatcherService service = connect(host, port);
        Dispatcher dispatcher = service.getDispatcher();
        try {
            // The purchase starts only after the administrative chain has ended or its 60 s wait
            // has run out.
            runAdministrativeCommands(dispatcher, service, file);
            runPurchase(dispatcher, service, amount, currency, merchantData);
        } finally {
            // Stopping runs in finally, so the service ends even when a phase throws.
            service.stopAsync().awaitTerminated();
        }
    }

    /**
     * GetDateTime runs before and after SetDateTime, showing the reader clock change to the host's
     * current time.
     */
    private static void runAdministrativeCommands(Dispatcher dispatcher, DispatcherService service, byte[] file)
            throws InterruptedException {
        // SendFileExecutor reads this stream, with file.length as the declared size, so the size
        // and the stream contents agree.
        InputStream fileStream = new ByteArrayInputStream(file);
        ChainExecutor chain = new ChainExecutor(
                printing("Firmware version", GetFirmwareVersion.getExecutor(dispatcher, service)),
                printing("Reader date and time", GetDateTime.getExecutor(dispatcher, service)),
                printing("Set date and time", SetDateTime.getExecutor(dispatcher, service, new Date())),
                printing("Reader date and time", GetDateTime.getExecutor(dispatcher, service)),
                printing("Kernel infos", GetKernelInfos.getExecutor(dispatcher, service),
                        infos -> infos.forEach(k -> System.out.printf(
                                "Kernel %s: enabled %s, checksum %s, version %s build %s, config %s%n",
                                k.kernel.getName(), k.enabled, k.kernelChecksum, k.kernelVersion, k.kernelBuild,
                                k.configChecksum))),
                printing("Configuration files", GetConfList.getExecutor(dispatcher, service),
                        files -> files.forEach(f -> System.out.printf("Configuration file type 0x%02X: %s%n",
                                f.id, f.name))),
                printing("Bytes sent", new SendFileExecutor(dispatcher, service, (byte) 0x01, file.length,
                        fileStream)),
                printing("Reset transaction logs", ResetTransactionLogs.getExecutor(dispatcher, service)),
                printing("Clean torns", CleanTorns.getExecutor(dispatcher, service)));
        // With stopOnError off, a failing executor reports through its own error listener and the
        // chain goes on to the next one.
        chain.setStopOnError(false);
        CountDownLatch done = new CountDownLatch(1);
        // Progress is a fraction from 0 to 1 printed as a percentage; 0.5 prints "Progress: 50%".
        chain.setProgressListener(progress -> System.out.printf("Progress: %.0f%%%n", progress * 100));
        chain.setResultListener(executors -> done.countDown());
        chain.execute();
        // The boolean from await is ignored, so after 60 s without a chain result the method
        // returns anyway.
        done.await(60, TimeUnit.SECONDS);
    }

    private static void runPurchase(Dispatcher dispatcher, DispatcherService service, BigDecimal amount,
                                    String currency, String merchantData) throws Exception {
        TransactionManager manager = new TransactionManager(dispatcher, service);
        manager.setType(TransactionType.PURCHASE);
        manager.setAmount(amount);
        manager.setCurrencyCode(currency);
        manager.setMerchantData(merchantData);
        manager.setForceOnline(true);
        manager.setEnableEntryPoint(true);
        // onTransactionFinished in PrintingListener releases this latch.
        CountDownLatch finished = new CountDownLatch(1);
        manager.addListener(new PrintingListener(amount, finished));
        // The LED listener is registered on the dispatcher rather than on the manager, and it
        // prints every DisplayLed command that arrives.
        dispatcher.addCommandListener(DisplayLed.class, led -> System.out.println(
                "LEDs " + Arrays.toString(led.getLeds()) + (led.getLedStatus() ? " on" : " off")));

        System.out.println("Purchase of " + amount + " " + manager.getCurrency());
        // The manager gets 60 s, and the wait below allows 65 s, so the manager's own timeout can
        // finish the transaction and release the latch first.
        manager.start(60, TimeUnit.SECONDS);
        // Returns after the finish callback or after 65 s, ignoring which one happened.
        finished.await(65, TimeUnit.SECONDS);
    }

    /**
     * Prints each event and answers each prompt.
     */
    static class PrintingListener implements TransactionListener {
        /**
         * Echoed back when the reader requests the amount.
         */
        private final BigDecimal amount;
        private final CountDownLatch finished;

        PrintingListener(BigDecimal amount, CountDownLatch finished) {
            this.amount = amount;
            this.finished = finished;
        }

        /**
         * Listener methods cannot throw checked exceptions, so a failed reply is printed instead
         * of propagated.
         */
        private static void answer(IoAction action) {
            try {
                action.run();
            } catch (IOException e) {
                System.out.println("Could not answer: " + e);
            }
        }

        /**
         * Like Runnable but allowed to throw IOException, so lambdas and references such as
         * event::sendApproved fit answer().
         */
        interface IoAction {
            void run() throws IOException;
        }

        @Override
        public void onTransactionStarted(TransactionStartedEvent event) {
            System.out.println("Transaction started");
        }

        @Override
        public void onTransactionFinished(TransactionManager.TransactionStatus status, TransactionFinishedEvent event) {
            // The event may be null, in which case only the status is printed.
            if (event != null) {
                System.out.printf("Transaction finished: %s, status 0x%02X, scheme id %s, date %s, TLV %s%n", status,
                        event.getStatus(), event.getSchemeId(), event.getTransactionDate(), event.getTlvItems());
            } else {
                System.out.println("Transaction finished: " + status);
            }
            // The latch is released on every finish, with or without an event, so runPurchase
            // always returns.
            finished.countDown();
        }

        @Override
        public void onOutcomeReceived(OutcomeReceivedEvent event) {
            System.out.println(event.getOutcomeType() + ": " + event.getOutcomeTlv());
        }

        @Override
        public void onDisplayTextRequested(DisplayTextRequestEvent event) {
            System.out.println("Display " + event.getSubType() + (event.getText() != null ? ": " + event.getText() : ""));
        }

        @Override
        public void onDisplayMenuRequested(DisplayMenuRequestEvent event) {
            System.out.println("Menu " + event.getSubType() + ": " + event.getTitle() + " " + event.getChoices());
            // Only the MENU subtype is answered, with index 0, the first choice; other subtypes
            // are only printed.
            if (event.getSubType() == DisplayMenuRequestEvent.Type.MENU) {
                answer(() -> event.sendSelection(0));
            }
        }

        @Override
        public void onPinRequested(PinRequestEvent event) {
            System.out.println("PIN requested");
            // Every PIN request receives the same fixed PIN.
            answer(() -> event.sendPin("1234"));
        }

        @Override
        public void onOnlineRequested(OnlineRequestEvent event) {
            System.out.println("Online request: " + event.getTlvItems());
            // Every online request is approved without looking at its TLV items.
            answer(event::sendApproved);
        }

        @Override
        public void onDelayedAuthorizationReceived(DelayedAuthorizationEvent event) {
            System.out.println("Delayed authorization: " + event.getTlvItems());
        }

        @Override
        public void onReceiptDataReceived(ReceiptDataEvent event) {
            System.out.println("Receipt: " + event.getReceiptLine());
        }

        @Override
        public void onNotifyKernelIdReceived(NotifyKernelIdEvent event) {
            System.out.println("Kernel id: " + event.getKernelId());
        }

        @Override
        public void onGetAmountRequested(GetAmountRequestEvent event) {
            System.out.println("Amount requested");
            // Sends the configured amount with null as the second amount.
            answer(() -> event.sendAmounts(amount, null));
        }

        @Override
        public void onReversalReceived(OnlineReversalEvent event) {
            System.out.println("Online reversal: " + event.getTlvItems());
        }

        @Override
        public void onDekRequest(DekRequestEvent event) {
            System.out.println("DEK: " + StringUtils.convertBytesToHex(event.getDekValue()));
            // Replies with one fixed value, parsed from hex into bytes.
            answer(() -> event.sendDetValues(Arrays.asList(StringUtils.convertHexToBytes("9F7C0401020304"))));
        }
    }
}
