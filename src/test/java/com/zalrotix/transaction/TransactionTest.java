/*
 * Runs transactions through TransactionManager against the reader that the base class connects.
 * Recorder answers each prompt as a test sets it and records the events. Each test builds a
 * purchase, changes one answer or setting, and checks the event order, TLV data, final status byte
 * and authorization code (tag 8A). The expected values follow the reader's rules: it asks for a
 * PIN above 50.00 and goes online above 100.00 or when forced. It approves only on the codes 00,
 * Y1 and Y3.
 */
package com.zalrotix.transaction;

import com.zalrotix.StandInTestBase;
import com.zalrotix.connection.CommandData;
import com.zalrotix.transaction.TransactionManager.TransactionStatus;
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
import com.zalrotix.transaction.events.TransactionEvent;
import com.zalrotix.transaction.events.TransactionFinishedEvent;
import com.zalrotix.transaction.events.TransactionStartedEvent;
import com.zalrotix.utils.common.StringUtils;
import com.zalrotix.utils.tlv.TlvItem;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class TransactionTest extends StandInTestBase {

    /**
     * The reader waits this long for an answer to a prompt before it ends the transaction as timed
     * out, so the unanswered-menu case ends after about one second.
     */
    @Override
    protected int promptTimeoutMillis() {
        return 1_000;
    }

    /**
     * A prompt answer that may throw IOException, so the answers can call event send methods that
     * raise it.
     */
    interface Answer<E> {
        void answer(E event) throws IOException;
    }

    /**
     * Records the events and answers the prompts as a test sets it to.
     */
    static class Recorder implements TransactionListener {
        /**
         * Completed by onTransactionFinished with the manager's status, and the tests block on it.
         * An IOException from an answer completes it exceptionally instead.
         */
        final CompletableFuture<TransactionStatus> finished = new CompletableFuture<>();
        final List<TransactionEvent> events = new CopyOnWriteArrayList<>();
        /**
         * Set before finished completes, so a test that has waited on finished sees it filled in.
         * It stays null when no finished event arrives, as on a timeout.
         */
        TransactionFinishedEvent finishedEvent;
        /**
         * The default answers are an amount of 20.00 with no other amount, the first menu entry,
         * and PIN 1234. The online prompt is approved, and the DEK request gets one DET value in
         * TLV form: tag 9F7C, length 1, value 07.
         */
        Answer<GetAmountRequestEvent> amount = event -> event.sendAmounts(new BigDecimal("20.00"), null);
        Answer<DisplayMenuRequestEvent> menu = event -> event.sendSelection(0);
        Answer<PinRequestEvent> pin = event -> event.sendPin("1234");
        Answer<OnlineRequestEvent> online = OnlineRequestEvent::sendApproved;
        Answer<DekRequestEvent> dek = event -> event.sendDetValues(Arrays.asList(new byte[]{(byte) 0x9F, 0x7C, 1, 7}));

        /**
         * The event is recorded first, so it is kept even when the answer fails.
         */
        private <E extends TransactionEvent> void answer(E event, Answer<E> answer) {
            events.add(event);
            try {
                answer.answer(event);
            } catch (IOException e) {
                finished.completeExceptionally(e);
            }
        }

        public void onTransactionStarted(TransactionStartedEvent event) {
            events.add(event);
        }

        /**
         * The finished event is kept apart and is not added to events.
         */
        public void onTransactionFinished(TransactionStatus status, TransactionFinishedEvent event) {
            finishedEvent = event;
            finished.complete(status);
        }

        public void onOutcomeReceived(OutcomeReceivedEvent event) {
            events.add(event);
        }

        public void onDisplayTextRequested(DisplayTextRequestEvent event) {
            events.add(event);
        }

        public void onDisplayMenuRequested(DisplayMenuRequestEvent event) {
            // Only a real menu gets the menu answer; other menu events, such as the timeout
            // notice, are recorded and left unanswered.
            answer(event, event.getSubType() == DisplayMenuRequestEvent.Type.MENU ? menu : e -> { });
        }

        public void onPinRequested(PinRequestEvent event) {
            answer(event, pin);
        }

        public void onOnlineRequested(OnlineRequestEvent event) {
            answer(event, online);
        }

        public void onDelayedAuthorizationReceived(DelayedAuthorizationEvent event) {
            events.add(event);
        }

        public void onReceiptDataReceived(ReceiptDataEvent event) {
            events.add(event);
        }

        public void onNotifyKernelIdReceived(NotifyKernelIdEvent event) {
            events.add(event);
        }

        public void onGetAmountRequested(GetAmountRequestEvent event) {
            answer(event, amount);
        }

        public void onReversalReceived(OnlineReversalEvent event) {
            events.add(event);
        }

        public void onDekRequest(DekRequestEvent event) {
            answer(event, dek);
        }

        @SuppressWarnings("unchecked")
        <E extends TransactionEvent> E first(Class<E> type) {
            return (E) events.stream().filter(type::isInstance).findFirst().orElse(null);
        }
    }

    /**
     * A purchase in currency 978 for the given amount; a null amount makes the reader ask for it.
     * ORDER-7 comes back as the first receipt line.
     */
    private TransactionManager purchase(String amount) {
        TransactionManager manager = new TransactionManager(dispatcher, service);
        manager.setType(TransactionType.PURCHASE);
        manager.setAmount(amount == null ? null : new BigDecimal(amount));
        manager.setCurrencyCode("978");
        manager.setCategoryCode("41");
        manager.setMerchantData("ORDER-7");
        return manager;
    }

    /**
     * Starts with a 10-second transaction limit and waits up to 15 seconds, so even a timeout
     * reported by the manager arrives before the wait gives up. get throws if the recorder
     * finished exceptionally.
     */
    private Recorder run(TransactionManager manager, Recorder recorder) throws Exception {
        manager.addListener(recorder);
        manager.start(10, TimeUnit.SECONDS);
        recorder.finished.get(15, TimeUnit.SECONDS);
        return recorder;
    }

    private Recorder run(TransactionManager manager) throws Exception {
        return run(manager, new Recorder());
    }

    /**
     * Returns the value hex of the first top-level item with the tag, or null; children of
     * templates are not searched.
     */
    private static String tlv(List<TlvItem> items, String tag) {
        for (TlvItem item : items) {
            if (item.getTag().toHexString().equals(tag)) {
                return item.getValueHex();
            }
        }
        return null;
    }

    /**
     * Reads the hex of tag 8A as characters, so 3030 gives 00.
     */
    private static String authorizationCode(Recorder recorder) {
        return new String(StringUtils.convertHexToBytes(tlv(recorder.finishedEvent.getTlvItems(), "8A")));
    }

    @Test
    void runsAPurchaseApprovedOnline() throws Exception {
        List<DisplayLed> leds = new CopyOnWriteArrayList<>();
        dispatcher.addCommandListener(DisplayLed.class, leds::add);
        TransactionManager manager = purchase("62.50");
        // 62.50 is under the 100.00 floor limit, so only forcing makes the reader go online; it is
        // over 50.00, so a PIN is asked first.
        manager.setForceOnline(true);
        Recorder recorder = run(manager);

        assertEquals(TransactionStatus.FINISHED, recorder.finished.get());
        // The manager's list includes the start and finish; LED commands are not events and go to
        // the dispatcher listener instead.
        assertEquals(Arrays.asList("TransactionStarted", "DisplayTextRequest", "NotifyKernelId", "PinRequest",
                "OnlineRequest", "DisplayTextRequest", "OutcomeReceived", "OutcomeReceived", "ReceiptData",
                "ReceiptData", "ReceiptData", "TransactionFinished"),
                manager.getEvents().stream().map(TransactionEvent::getType).collect(Collectors.toList()));
        assertEquals("PRESENT CARD", recorder.first(DisplayTextRequestEvent.class).getText());
        // Without a menu the first enabled kernel is used, reported as 0x03.
        assertEquals(Byte.valueOf((byte) 0x03), manager.getCurrentKernelId());
        OnlineRequestEvent online = recorder.first(OnlineRequestEvent.class);
        // Amounts go as 12 BCD digits in cents, so 62.50 becomes 000000006250. The currency code
        // is padded to four digits, and a purchase is type 00.
        assertEquals("000000006250", tlv(online.getTlvItems(), "9F02"));
        assertEquals("0978", tlv(online.getTlvItems(), "5F2A"));
        assertEquals("00", tlv(online.getTlvItems(), "9C"));
        assertEquals(Byte.valueOf((byte) 0x03), online.getKernelId());

        List<OutcomeReceivedEvent> outcomes = recorder.events.stream().filter(OutcomeReceivedEvent.class::isInstance)
                .map(OutcomeReceivedEvent.class::cast).collect(Collectors.toList());
        assertEquals(OutcomeReceivedEvent.OutcomeType.OUTCOME, outcomes.get(0).getOutcomeType());
        // The outcome's first byte is 0x10 for an approved transaction.
        assertEquals("10", tlv(outcomes.get(0).getOutcomeTlv(), "DF8129").substring(0, 2));
        assertEquals(OutcomeReceivedEvent.OutcomeType.MSG, outcomes.get(1).getOutcomeType());
        // The receipt lines are the merchant data, the amount with the currency code (which lost
        // its leading zero), and the result with the authorization code.
        assertEquals(Arrays.asList("ORDER-7", "AMOUNT 62.50 CURRENCY 978", "APPROVED 00"),
                recorder.events.stream().filter(ReceiptDataEvent.class::isInstance)
                        .map(e -> ((ReceiptDataEvent) e).getReceiptLine()).collect(Collectors.toList()));
        // Index 5 is the clear request sent after the online answer.
        assertEquals(DisplayTextRequestEvent.Type.CLEAR, ((DisplayTextRequestEvent) manager.getEvents().get(5)).getSubType());

        TransactionFinishedEvent finished = recorder.finishedEvent;
        assertEquals(0x00, finished.getStatus());
        assertEquals(Byte.valueOf((byte) 0x03), finished.getSchemeId());
        assertTrue(Math.abs(finished.getTransactionDate().getTime() - System.currentTimeMillis()) < 5_000);
        assertEquals("000000006250", tlv(finished.getTlvItems(), "9F02"));
        assertEquals("00", authorizationCode(recorder));

        // One LED command turns the LED on at the start and another turns it off at the end.
        assertEquals(2, leds.size());
        assertTrue(leds.get(0).getLedStatus());
        assertArrayEquals(new boolean[]{true, false, false, false}, leds.get(0).getLeds());
        // Blink durations count in units of 100 ms, so the byte 5 gives 500 ms.
        assertEquals(500, leds.get(0).getBlinkOnDurationMs());
        // Bytes 0x96 and 0xC8 are read unsigned as 150 and 200, giving 15,000 and 20,000 ms.
        DisplayLed slowBlink = (DisplayLed) DisplayLed.CONVERTER.convert(new CommandData(DisplayLed.COMMAND,
                DisplayLed.RC_LED_ON, new byte[]{0x01, 0x00, (byte) 0x96, (byte) 0xC8, 0x01}));
        assertEquals(15_000, slowBlink.getBlinkOnDurationMs());
        assertEquals(20_000, slowBlink.getBlinkOffDurationMs());
        assertFalse(leds.get(1).getLedStatus());
    }

    @Test
    void followsTheCurrencyCode() {
        TransactionManager manager = purchase("62.50");
        // Only a numeric ISO 4217 code that names a currency resolves; the letters EUR and the
        // unknown number 1 both give null rather than an error.
        assertEquals(Currency.getInstance("EUR"), manager.getCurrency());
        manager.setCurrencyCode("EUR");
        assertNull(manager.getCurrency());
        manager.setCurrencyCode("978");
        manager.setCurrencyCode("1");
        assertNull(manager.getCurrency());
    }

    @Test
    void asksForTheAmount() throws Exception {
        // With no amount set, the reader asks for one; a purchase is not cashback, so it does not
        // ask for the other amount.
        Recorder recorder = run(purchase(null));

        GetAmountRequestEvent request = recorder.first(GetAmountRequestEvent.class);
        assertTrue(request.mustAskAmount());
        assertFalse(request.mustAskAmountOther());
        assertEquals(new BigDecimal("20.00"), request.getSentAmount());
        // The 20.00 answer lands in 9F02. That amount needs no PIN, and without force it stays
        // offline, so the reader approves with Y1.
        assertEquals("000000002000", tlv(recorder.finishedEvent.getTlvItems(), "9F02"));
        assertEquals("Y1", authorizationCode(recorder));
    }

    private TransactionManager withMenu(String amount) {
        TransactionManager manager = purchase(amount);
        // Entry point makes the reader show the application menu before it picks a kernel.
        manager.setEnableEntryPoint(true);
        return manager;
    }

    @Test
    void answersTheApplicationMenu() throws Exception {
        Recorder recorder = new Recorder();
        recorder.menu = event -> event.sendSelection(2);
        run(withMenu("10.00"), recorder);
        DisplayMenuRequestEvent menu = recorder.first(DisplayMenuRequestEvent.class);
        assertEquals("SELECT APPLICATION", menu.getTitle());
        // The choices are the names of the three enabled kernels; the fourth kernel is disabled
        // and left out.
        assertEquals(Arrays.asList("Paywave", "MCL", "Contact"), menu.getChoices());
        // Index 2 picks the third enabled kernel, reported as scheme 0x08.
        assertEquals(Byte.valueOf((byte) 0x08), recorder.finishedEvent.getSchemeId());

        recorder = new Recorder();
        recorder.menu = DisplayMenuRequestEvent::sendCancel;
        run(withMenu("10.00"), recorder);
        // A cancelled menu ends with status 0x02 before any kernel is announced.
        assertEquals(-1, recorder.first(DisplayMenuRequestEvent.class).getSelectedIndex());
        assertEquals(0x02, recorder.finishedEvent.getStatus());
        assertNull(recorder.first(NotifyKernelIdEvent.class));

        recorder = new Recorder();
        // With the menu left unanswered, the reader gives up after the prompt wait, sends a second
        // menu event of type TIMEOUT, and ends with status 0x03.
        recorder.menu = event -> { };
        run(withMenu("10.00"), recorder);
        List<TransactionEvent> menus = recorder.events.stream().filter(DisplayMenuRequestEvent.class::isInstance)
                .collect(Collectors.toList());
        assertEquals(DisplayMenuRequestEvent.Type.TIMEOUT, ((DisplayMenuRequestEvent) menus.get(1)).getSubType());
        assertEquals(0x03, recorder.finishedEvent.getStatus());
    }

    @Test
    void answersThePinRequest() throws Exception {
        // 75.00 is over 50.00, so a PIN is asked, but it is at most 100.00, so the transaction is
        // approved offline.
        Recorder recorder = run(purchase("75.00"));
        assertEquals("1234", recorder.first(PinRequestEvent.class).getSentPin());
        assertEquals(0x00, recorder.finishedEvent.getStatus());
        assertEquals("Y1", authorizationCode(recorder));

        recorder = new Recorder();
        recorder.pin = PinRequestEvent::sendCancel;
        run(purchase("75.00"), recorder);
        assertEquals("CANCEL", recorder.first(PinRequestEvent.class).getSentPin());
        assertEquals(0x02, recorder.finishedEvent.getStatus());
        // A cancelled transaction carries no authorization code, so the reader sends no receipt
        // lines.
        assertNull(recorder.first(ReceiptDataEvent.class));
    }

    @Test
    void followsTheOnlineAnswer() throws Exception {
        // 150.00 is over the floor limit, so every case goes online. The custom answer holds tag
        // 91 and tag 8A with 3030, which is the code 00.
        List<Answer<OnlineRequestEvent>> answers = Arrays.asList(OnlineRequestEvent::sendDeclined,
                OnlineRequestEvent::sendUnableToGoOnline,
                event -> event.sendCustom(StringUtils.convertHexToBytes("910412345678" + "8A023030")));
        List<String> codes = new ArrayList<>();
        for (Answer<OnlineRequestEvent> answer : answers) {
            Recorder recorder = new Recorder();
            recorder.online = answer;
            run(purchase("150.00"), recorder);
            codes.add(recorder.finishedEvent.getStatus() + " " + authorizationCode(recorder));
        }
        // Declined gives status 1 with code 51. An empty answer means unable to go online, code
        // Z3, also declined. Only 00 is approved.
        assertEquals(Arrays.asList("1 51", "1 Z3", "0 00"), codes);
    }

    @Test
    void reportsReversalsAndDelayedAuthorizations() throws Exception {
        Recorder recorder = new Recorder();
        // The answer has tag 91 but no 8A, so the reader sends a reversal with the same amount
        // data and declines with Z1.
        recorder.online = event -> event.sendCustom(StringUtils.convertHexToBytes("910412345678"));
        run(purchase("150.00"), recorder);
        OnlineReversalEvent reversal = recorder.first(OnlineReversalEvent.class);
        assertEquals("000000015000", tlv(reversal.getTlvItems(), "9F02"));
        assertEquals("Z1", authorizationCode(recorder));

        TransactionManager manager = purchase("150.00");
        // With the server offline, the reader skips the online request, reports a delayed
        // authorization and approves with Y3.
        manager.setSimulateOfflineServer(true);
        recorder = run(manager);
        assertNull(recorder.first(OnlineRequestEvent.class));
        assertEquals("0978", tlv(recorder.first(DelayedAuthorizationEvent.class).getTlvItems(), "5F2A"));
        assertEquals("Y3", authorizationCode(recorder));
    }

    @Test
    void sendsTheDetValuesForADekRequest() throws Exception {
        Recorder recorder = new Recorder();
        // Index 1 picks the second enabled kernel, the one for which the reader runs the data
        // exchange.
        recorder.menu = event -> event.sendSelection(1);
        // Two DET values in TLV form: 9F7C with the value 01FF and DF01 with 02.
        recorder.dek = event -> event.sendDetValues(Arrays.asList(StringUtils.convertHexToBytes("9F7C0201FF"),
                StringUtils.convertHexToBytes("DF010102")));
        run(withMenu("10.00"), recorder);

        DekRequestEvent dek = recorder.first(DekRequestEvent.class);
        assertEquals("DekRequest", dek.getType());
        // The DEK holds the transaction data, starting with the amount 10.00 in 9F02.
        assertTrue(StringUtils.convertBytesToHex(dek.getDekValue()).startsWith("9F0206000000001000"));
        assertEquals(2, dek.getDetValues().size());
        // The reader copies the DET values into its final answer, so they appear among the
        // finished TLV items.
        assertEquals("01FF", tlv(recorder.finishedEvent.getTlvItems(), "9F7C"));
        assertEquals("02", tlv(recorder.finishedEvent.getTlvItems(), "DF01"));
        assertEquals(0x00, recorder.finishedEvent.getStatus());
    }

    @Test
    void cancelsATransaction() throws Exception {
        TransactionManager manager = purchase("75.00");
        Recorder recorder = new Recorder();
        // Cancels from inside the PIN prompt instead of answering, so no PIN is ever sent.
        recorder.pin = event -> manager.cancel();
        run(manager, recorder);

        // The reader still answers with a cancelled status, so the manager finishes normally
        // rather than timing out.
        assertEquals(TransactionStatus.FINISHED, recorder.finished.get());
        assertEquals(0x02, recorder.finishedEvent.getStatus());
        assertNull(recorder.first(PinRequestEvent.class).getSentPin());
    }

    @Test
    void endsWithTimeoutWhenTheReaderDoesNotFinishInTime() throws Exception {
        TransactionManager manager = purchase("75.00");
        Recorder recorder = new Recorder();
        // The PIN goes unanswered, and the manager's 300 ms limit runs out before the reader's
        // one-second prompt wait, so the manager times out on its own.
        recorder.pin = event -> { };
        manager.addListener(recorder);
        manager.start(300, TimeUnit.MILLISECONDS);

        assertEquals(TransactionStatus.TIMEOUT, recorder.finished.get(5, TimeUnit.SECONDS));
        // A timeout brings neither a finished event nor an error.
        assertNull(recorder.finishedEvent);
        assertNull(manager.getError());
    }

    @Test
    void endsWithErrorWhenTheConnectionIsLost() throws Exception {
        reader.close();
        // Once the reader is closed the service ends in failure, so awaiting its termination
        // throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> service.awaitTerminated(5, TimeUnit.SECONDS));
        TransactionManager manager = purchase("10.00");
        Recorder recorder = new Recorder();
        manager.addListener(recorder);
        manager.start(1, TimeUnit.SECONDS);

        assertEquals(TransactionStatus.ERROR, recorder.finished.get(5, TimeUnit.SECONDS));
        // The lost connection shows up as an IOException in getError.
        assertInstanceOf(IOException.class, manager.getError());
    }
}
