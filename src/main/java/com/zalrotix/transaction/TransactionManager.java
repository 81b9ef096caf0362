/*
 * Drives one payment transaction between the PC side and a terminal. The caller sets the
 * transaction parameters through the setters, adds TransactionListener objects and calls start.
 * start subscribes nine command listeners on the Dispatcher, emits a started event and sends a
 * ReadyForSales command with those parameters through an executor. While that command runs, each
 * delivered terminal command of a registered type is turned into a matching event, appended to the
 * shared events list and then passed to every listener in the order they were added. The
 * ReadyForSales result or error ends the transaction: command listeners are removed first, then
 * listeners get onTransactionFinished with FINISHED, ERROR or TIMEOUT.
 */
package com.zalrotix.transaction;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandSender;
import com.zalrotix.connection.dispatcher.Dispatcher;
import com.zalrotix.connection.dispatcher.DispatcherListener;
import com.zalrotix.connection.executor.AbstractExecutor;
import com.zalrotix.transaction.commands.CancelTransaction;
import com.zalrotix.transaction.commands.DekDet;
import com.zalrotix.transaction.commands.DisplayMenuRequest;
import com.zalrotix.transaction.commands.DisplayTextRequest;
import com.zalrotix.transaction.commands.GetAmountRequest;
import com.zalrotix.transaction.commands.NotifyKernelId;
import com.zalrotix.transaction.commands.OnlineRequest;
import com.zalrotix.transaction.commands.OutcomeParameter;
import com.zalrotix.transaction.commands.PinRequest;
import com.zalrotix.transaction.commands.ReadyForSales;
import com.zalrotix.transaction.commands.ReceiptData;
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
import com.zalrotix.utils.tlv.TlvException;
import com.zalrotix.utils.tlv.TlvParser;
import com.neovisionaries.i18n.CurrencyCode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Spravuje transakci probihajici mezi PC a terminalem.
 * 
 */
public class TransactionManager {

	/*
	 *  M E M B E R S
	 */
	final List<TransactionListener> listeners = new LinkedList<TransactionListener>();

	// Propojeni s vnejsi castí
	private final Dispatcher dispatcher;
	/**
	 * Used directly by send and cancel and also handed to the ReadyForSales executor in start, so
	 * every command goes to the terminal through this one sender.
	 */
	private final CommandSender commandSender;

	// Parametery transakce
	private BigDecimal amount;
	/**
	 * These parameters are read only once, when start passes them to ReadyForSales.getExecutor;
	 * assigning new values afterwards does not change the command already sent.
	 */
	private BigDecimal amountOther;
	private BigDecimal balanceBefore;
	private BigDecimal balanceAfter;
	private TransactionType type;
	private String currencyCode;
	/**
	 * Derived from currencyCode by setCurrencyCode and has no setter of its own; it is null
	 * whenever that code is not a known numeric currency code.
	 */
	private Currency currency;
	private String categoryCode;
	private String merchantData;
	private boolean forceOnline;
	private boolean enableEntryPoint;
	private boolean simulateOfflineServer;

	// Pomocné promenné
	Byte currentKernelId;
	/**
	 * Set only by handleError for a non-timeout failure and never cleared, so after an ERROR
	 * finish getError returns the cause; a timeout leaves it as it was.
	 */
	Exception error = null;
	/**
	 * Every notify method appends its event here before calling listeners, so a listener reading
	 * getEvents sees its own event as the last entry; timeout and error finishes add nothing.
	 */
	final List<TransactionEvent> events = new LinkedList<TransactionEvent>();

	/**
	 * RESULT LISTENER
	 * Po výsledku příkazu ReadyForSales odhlásí posluchače příkazů a oznámí konec transakce.
	 */
	private final AbstractExecutor.ResultListener<ReadyForSales.Result> readyForSalesListener = new AbstractExecutor.ResultListener<ReadyForSales.Result>() {
		// This is the normal end of a transaction, reached only when the ReadyForSales command
		// returns a result.
		public void onResult(ReadyForSales.Result response) {
			notifyTransactionFinishedResult(response);
		}
	};

	/**
	 * COMMAND LISTENER - ONLINE REQUEST
	 * Podle podpříkazu oznámí online požadavek, reverzál nebo odloženou autorizaci.
	 */
	private final DispatcherListener<OnlineRequest> onlineRequestListener = new DispatcherListener<OnlineRequest>() {
		// One command type carries three different cases, which are told apart by sub-command
		// value before any event is built.
		public void handle(final OnlineRequest onlineRequest) {
			notifyOnlineRequestBySubCommand(onlineRequest);
		}
	};

	/**
	 * COMMAND LISTENER - OUTCOME
	 * Příchod příkazu "Outcome", oznámí jej posluchačům.
	 */
	private final DispatcherListener<OutcomeParameter> outcomeListener = new DispatcherListener<OutcomeParameter>() {
		public void handle(final OutcomeParameter outcome) {
			notifyOutcomeReceived(outcome);
		}
	};

	/**
	 * COMMAND LISTENER - RECEIPT DATA
	 * Příchod příkazu "Receipt Data", oznámí jej posluchačům.
	 */
	private final DispatcherListener<ReceiptData> receiptListener = new DispatcherListener<ReceiptData>() {
		@Override
		public void handle(final ReceiptData receiptData) {
			notifyReceiptDataReceived(receiptData);
		}
	};

	/**
	 * COMMAND LISTENER - DISPLAY MENU
	 * Pokud přišel požadavek na zobrazení menu, oznámí jej posluchačům.
	 */
	private final DispatcherListener<DisplayMenuRequest> displayMenuListener = new DispatcherListener<DisplayMenuRequest>() {
		public void handle(final DisplayMenuRequest menu) {
			notifyDisplayMenuRequested(menu);
		}
	};
	
	/**
	 * COMMAND LISTENER - DISPLAY TEXT
	 * Pokud přišel požadavek na zobrazení textu, oznámí jej posluchačům.
	 */
	private final DispatcherListener<DisplayTextRequest> displayTextListener = new DispatcherListener<DisplayTextRequest>() {
		public void handle(final DisplayTextRequest displayText) {
			notifyDisplayTextRequested(displayText);
		}
	};

	/**
	 * COMMAND LISTENER - PIN REQUEST
	 * Příchod nového příkazu pro požadavek na zadání PIN kódu.
	 */
	private final DispatcherListener<PinRequest> pinListener = new DispatcherListener<PinRequest>() {
		public void handle(final PinRequest pinRequest) {
			notifyPinRequested(pinRequest);
		}
	};

	/**
	 * COMMAND LISTENER - NOTIFY KERNEL ID
	 * Uloží aktuální kernel ID a oznámí jej posluchačům.
	 */
	private DispatcherListener<NotifyKernelId> notifyKernelIdListener = new DispatcherListener<NotifyKernelId>() {
		public void handle(final NotifyKernelId notifyKernelId) {
			notifyKernelIdReceived(notifyKernelId);
		}
	};

	/**
	 * COMMAND LISTENER - GET AMOUNT
	 * Příchod požadavku na zadání částky.
	 */
	private final DispatcherListener<GetAmountRequest> getAmountListener = new DispatcherListener<GetAmountRequest>() {

		public void handle(final GetAmountRequest getAmount) {
			notifyGetAmountRequested(getAmount);
		}
	};

	/**
	 * COMMAND LISTENER - DEK_DET
	 * Příchod nového příkazu DEK/DET.
	 */
	private final DispatcherListener<DekDet> dekListener = new DispatcherListener<DekDet>() {
		public void handle(final DekDet dekRequest) {
			notifyDekRequested(dekRequest);
		}
	};

	/*
	 *  P R O C E D U R E S
	 */

	private void registerCommandListeners () {
		// Each command class maps to one listener instance, and the same instances are removed in
		// unregisterCommandListeners, so both methods must be kept in step when a command type is
		// added.
		dispatcher.addCommandListener (OutcomeParameter.class, outcomeListener);
		dispatcher.addCommandListener (ReceiptData.class, receiptListener);
		dispatcher.addCommandListener (OnlineRequest.class, onlineRequestListener);
		dispatcher.addCommandListener (DisplayMenuRequest.class, displayMenuListener);
		dispatcher.addCommandListener (DisplayTextRequest.class, displayTextListener);
		dispatcher.addCommandListener (PinRequest.class, pinListener);
		dispatcher.addCommandListener (NotifyKernelId.class, notifyKernelIdListener);
		dispatcher.addCommandListener (GetAmountRequest.class, getAmountListener);
		dispatcher.addCommandListener (DekDet.class, dekListener);
	}

	/**
	 * Called at the start of every finish path so that a command arriving after the end cannot
	 * become a new event; it is package-private, so other code in the package can call it too.
	 */
	final void unregisterCommandListeners () {
		dispatcher.removeCommandListener (outcomeListener);
		dispatcher.removeCommandListener (receiptListener);
		dispatcher.removeCommandListener (onlineRequestListener);
		dispatcher.removeCommandListener (displayMenuListener);
		dispatcher.removeCommandListener (displayTextListener);
		dispatcher.removeCommandListener (pinListener);
		dispatcher.removeCommandListener (notifyKernelIdListener);
		dispatcher.removeCommandListener (getAmountListener);
		dispatcher.removeCommandListener (dekListener);
	}

	private void notifyTransactionStarted() {
		// Because start calls this before sending ReadyForSales, the started event is the first
		// entry this transaction adds to events.
		TransactionStartedEvent e = new TransactionStartedEvent(this);
		events.add(e);
		// Listeners must not add or remove listeners from inside a callback, because this for-each
		// over a LinkedList would throw ConcurrentModificationException; the same holds for every
		// notify loop below.
		for (TransactionListener l : listeners) {
			l.onTransactionStarted(e);
		}
	}

	void notifyGetAmountRequested(GetAmountRequest getAmount) {
		// Only the two flags saying whether the amount and the other amount must be asked for are
		// passed on to listeners.
		GetAmountRequestEvent e = new GetAmountRequestEvent(this, getAmount.mustAskAmount(), getAmount.mustAskAmountOther());
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onGetAmountRequested(e);
		}
	}

	void notifyOutcomeReceived(OutcomeParameter outcome) {
		// The outcome type is taken from the command before the TLV items are read, so it is known
		// even when parsing fails.
		OutcomeReceivedEvent.OutcomeType type = OutcomeReceivedEvent.OutcomeType.forCommand(outcome);
		OutcomeReceivedEvent e;
		try {
			e = new OutcomeReceivedEvent(this, type, outcome.getTlvItems());

		} catch (TlvException ex) {
			// A malformed TLV payload still yields an outcome event, carrying the exception
			// instead of items, so listeners are told an outcome arrived in both cases.
			e = new OutcomeReceivedEvent(this, type, ex);
		}
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onOutcomeReceived(e);
		}
	}

	void notifyReceiptDataReceived(ReceiptData receiptData) {
		ReceiptDataEvent e = new ReceiptDataEvent(this, receiptData.getDataString());
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onReceiptDataReceived(e);
		}
	}

	private void notifyOnlineRequested(OnlineRequest onlineRequest) {
		OnlineRequestEvent e;
		try {
			// The event carries both the raw payload and its TLV-decoded form; if decoding throws,
			// the event holds only the exception.
			e = new OnlineRequestEvent(this, onlineRequest.getData(), TlvParser.decode(onlineRequest.getData(), 0));

		} catch (TlvException ex) {
			e = new OnlineRequestEvent(this, ex);
		}
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onOnlineRequested(e);
		}
	}

	private void notifyReversalReceived(OnlineRequest onlineRequest) {
		OnlineReversalEvent e;
		try {
			// Same raw-plus-decoded pattern as an online request, with a decoding failure passed
			// on inside the event.
			e = new OnlineReversalEvent(this, onlineRequest.getData(), TlvParser.decode(onlineRequest.getData(), 0));

		} catch (TlvException ex) {
			e = new OnlineReversalEvent(this, ex);
		}
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onReversalReceived(e);
		}
	}

	private void notifyDelayedAuthorizationReceived(OnlineRequest onlineRequest) {
		DelayedAuthorizationEvent e;
		try {
			// Same pattern again for delayed authorization: raw data and decoded TLV, or the
			// decoding exception.
			e = new DelayedAuthorizationEvent(this, onlineRequest.getData(), TlvParser.decode(onlineRequest.getData(), 0));

		} catch (TlvException ex) {
			e = new DelayedAuthorizationEvent(this, ex);
		}
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onDelayedAuthorizationReceived(e);
		}
	}

	void notifyDisplayMenuRequested(DisplayMenuRequest menu) {
		// Only two sub-commands are handled: a menu with title and choices, or a timeout that
		// builds an event without them; any other sub-command value records nothing and notifies
		// nobody.
		if (menu.getSubCommandValue() == DisplayMenuRequest.SCMD_UI_MENU) {
			DisplayMenuRequestEvent e = new DisplayMenuRequestEvent(this, menu.getTitle(), menu.getChoices());
			events.add(e);
			for (TransactionListener l : listeners) {
				l.onDisplayMenuRequested(e);
			}

		} else if (menu.getSubCommandValue() == DisplayMenuRequest.SCMD_TIMEOUT) {
			DisplayMenuRequestEvent e = new DisplayMenuRequestEvent(this);
			events.add(e);
			for (TransactionListener l : listeners) {
				l.onDisplayMenuRequested(e);
			}
		}
	}

	void notifyDisplayTextRequested(DisplayTextRequest dtr) {
		// A clear request builds an event with no text, and a text request carries the command's
		// data string; other sub-command values produce no event.
		if (dtr.getSubCommandValue() == DisplayTextRequest.SCMD_DISPLAY_CLEAR) {
			DisplayTextRequestEvent e = new DisplayTextRequestEvent(this);
			events.add(e);
			for (TransactionListener l : listeners) {
				l.onDisplayTextRequested(e);
			}

		} else if (dtr.getSubCommandValue() == DisplayTextRequest.SCMD_DISPLAY_TEXT) {
			DisplayTextRequestEvent e = new DisplayTextRequestEvent(this, dtr.getDataString());
			events.add(e);
			for (TransactionListener l : listeners) {
				l.onDisplayTextRequested(e);
			}
		}
	}

	void notifyPinRequested(PinRequest pinRequest) {
		// The event is built from this manager only and carries no data from the PIN command.
		PinRequestEvent e = new PinRequestEvent(this);
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onPinRequested(e);
		}
	}

	void notifyKernelIdReceived(NotifyKernelId notifyKernelId) {
		// Stored before the event is built so listeners can read the new value through
		// getCurrentKernelId; the event itself carries no ID.
		currentKernelId = notifyKernelId.getKernelId();
		NotifyKernelIdEvent e = new NotifyKernelIdEvent(this);
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onNotifyKernelIdReceived(e);
		}
	}

	/**
	 * Builds the same finished event as notifyTransactionFinishedResult, after unregistering the
	 * command listeners.
	 */
	private void notifyTransactionFinished(ReadyForSales.Result response) {
		unregisterCommandListeners();
		TransactionFinishedEvent e;
		try {
			e = new TransactionFinishedEvent(this, response.getStatusCode().intValue(), response.getDateTime(),
					response.getSchemeId(), response.getOutcome());
		} catch (TlvException ex) {
			e = new TransactionFinishedEvent(this, ex);
		}
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onTransactionFinished(TransactionStatus.FINISHED, e);
		}
	}


	private void notifyTransactionTimeout() {
		// Reports TIMEOUT with a null event and records nothing in events.
		unregisterCommandListeners();
		for (TransactionListener l : listeners) {
			l.onTransactionFinished(TransactionStatus.TIMEOUT, null);
		}
	}

	void handleError (Exception e) {
		// A TimeoutException is reported as TIMEOUT and does not touch error; every other
		// exception is kept in error and reported as ERROR. Both branches pass a null event, so
		// listeners must check the status before using the event.
		if (e instanceof TimeoutException) {
			unregisterCommandListeners();
			for (TransactionListener l : listeners) {
				l.onTransactionFinished(TransactionStatus.TIMEOUT, null);
			}

		} else {
			unregisterCommandListeners();
			error = e;
			for (TransactionListener l : listeners) {
				l.onTransactionFinished(TransactionStatus.ERROR, null);
			}
		}
	}

	void notifyDekRequested(DekDet dekRequest) {
		// The raw command data is passed on to listeners without being parsed.
		DekRequestEvent e = new DekRequestEvent(this, dekRequest.getData());
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onDekRequest(e);
		}
	}

	/**
	 * TRANSACTION STATUS
	 * Status transakce, zda byla dokončena, selhala nebo vypršel časový limit
	 */
	public enum TransactionStatus {
		/**
		 * FINISHED always comes with a TransactionFinishedEvent, while ERROR and TIMEOUT always
		 * come with a null event.
		 */
		FINISHED, ERROR, TIMEOUT
	};

	/*
	 * M E T H O D S
	 */

	/** 
	 * Odeslání vzkazu k terminálu
	 *  
	 * @param m Vzkaz, který má být odeslán.
	 */
	public void send (Command m) throws IOException {
		// Sends any command through the same sender used for ReadyForSales; an IOException from
		// the sender is passed to the caller.
		commandSender.send(m);
	}

	/**
	 * Inicializace
	 * 
	 * @param dispatcher  Vnitřní hodnotič z knihovny.
	 * @param commandSender  Prostředek pro odesílání vzkazů do terminálu.
	 */
	public TransactionManager(Dispatcher dispatcher, CommandSender commandSender) {
		// Nothing is registered or sent here; the dispatcher is first subscribed to when start
		// runs.
		this.dispatcher = dispatcher;
		this.commandSender = commandSender;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getAmountOther() {
		return amountOther;
	}

	public void setAmountOther(BigDecimal amountOther) {
		this.amountOther = amountOther;
	}

	public BigDecimal getBalanceBefore() {
		return balanceBefore;
	}

	public void setBalanceBefore(BigDecimal balanceBefore) {
		this.balanceBefore = balanceBefore;
	}

	public BigDecimal getBalanceAfter() {
		return balanceAfter;
	}

	public void setBalanceAfter(BigDecimal balanceAfter) {
		this.balanceAfter = balanceAfter;
	}

	public TransactionType getType() {
		return type;
	}

	public void setType(TransactionType type) {
		this.type = type;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		// currency is reset first, so a code that fails to parse or is unknown leaves it null
		// rather than keeping the previous currency.
		this.currencyCode = currencyCode;
		this.currency = null;
		try {
			// The code must be the numeric form written in decimal digits. Integer.parseInt throws
			// NumberFormatException for letters or a null string, so "EUR" leaves currency null
			// while the raw string is still stored.
			CurrencyCode code = CurrencyCode.getByCode(Integer.parseInt(currencyCode));
			if (code != null) {
				this.currency = code.getCurrency();
			}
		} catch (NumberFormatException ex) { /* Neplatny ciselny kod meny */ }
	}

	public String getMerchantData() {
		return merchantData;
	}

	public void setMerchantData(String merchantData) {
		this.merchantData = merchantData;
	}
	
	public Currency getCurrency() {
		return currency;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public void addListener(TransactionListener l) {
		// Listeners are kept in the order added; one added twice is notified twice, and
		// removeListener removes only its first occurrence.
		listeners.add(l);
	}
	
	public void removeListener(TransactionListener l) {
		listeners.remove(l);
	}

	public boolean isForceOnline() {
		return forceOnline;
	}

	public void setForceOnline(boolean forceOnline) {
		this.forceOnline = forceOnline;
	}

	public boolean isEnableEntryPoint() {
		return enableEntryPoint;
	}

	public void setEnableEntryPoint(boolean enableEntryPoint) {
		this.enableEntryPoint = enableEntryPoint;
	}

	public boolean isSimulateOfflineServer() {
		return simulateOfflineServer;
	}

	public void setSimulateOfflineServer(boolean simulateOfflineServer) {
		this.simulateOfflineServer = simulateOfflineServer;
	}
	
	/** 
	 * Zahájení transakce.
	 * 
	 * Zaregistruje posluchače příkazů, oznámí začátek transakce a odešle
	 * příkaz ReadyForSales.
	 * 
	 * @param timeout  Maximální doba trvání příkazu ReadyForSales
	 * @param timeUnit  Jednotka časového limitu
	 */
	public void start(int timeout, TimeUnit timeUnit) throws IOException {
		// Command listeners are registered before ReadyForSales is sent, so terminal commands that
		// arrive while it runs reach this manager.
		registerCommandListeners();
		notifyTransactionStarted(); // Úvodní událost odstartování obchodní transakce

		// The executor receives the current parameter values and reports back through the result
		// listener on a normal finish or the error listener on timeout or failure; an IOException
		// from sending propagates to the caller.
		ReadyForSales
			.getExecutor(dispatcher, commandSender,
					type, currencyCode, amount, amountOther, balanceBefore, balanceAfter, categoryCode, 
					forceOnline, enableEntryPoint, simulateOfflineServer, merchantData)
			.setTimeout(timeout, timeUnit)
			.setResultListener(readyForSalesListener)
			.setErrorListener(new AbstractExecutor.ErrorListener() {
				public void onError (Exception e) {
					handleError(e);
				}
			})
			.execute();
	}

	/**
	 * Zrušení obchodní transakce.
	 * 
	 * Odešle do terminálu příkaz k přerušení obchodní transakce.
	 */
	public void cancel() throws IOException {
		// Only sends the cancel request; listeners stay registered, so any finish still comes
		// through the ReadyForSales result or error listener.
		commandSender.send(CancelTransaction.getCancelRequest());
	}

	/** 
	 * Odkazuje na seznam již proběhlých událostí. 
	 */
	public List<TransactionEvent> getEvents() {
		// Returns the live list, not a copy, so it keeps growing during the transaction and any
		// change a caller makes affects it.
		return events;
	}

	/**
	 * Kernel ID, které je transakcí aktuálně používáno
	 */
	public Byte getCurrentKernelId() {
		// Null until the terminal sends a NotifyKernelId command.
		return currentKernelId;
	}

	public Exception getError() {
		return error;
	}

	void notifyOnlineRequestBySubCommand(OnlineRequest onlineRequest ) {
		// Sub-command values outside these three are dropped without any event.
		if (onlineRequest.getSubCommandValue() == OnlineRequest.SCMD_ONLINE_REQUEST) {
			notifyOnlineRequested(onlineRequest);
		} else if (onlineRequest.getSubCommandValue() == OnlineRequest.SCMD_ONLINE_REVERSAL) {
			notifyReversalReceived(onlineRequest);
		} else if (onlineRequest.getSubCommandValue() == OnlineRequest.SCMD_DELAYED_AUTHORIZATION) {
			notifyDelayedAuthorizationReceived(onlineRequest);
		}
	}

	void notifyTransactionFinishedResult(ReadyForSales.Result response) {
		// Unregistering first means no terminal command delivered after the result can add events
		// behind the finished event.
		unregisterCommandListeners();
		TransactionFinishedEvent e;
		try {
			// Status code, date-time, scheme ID and outcome are read from the result. If reading
			// throws TlvException, the event carries the exception, but the status passed to
			// listeners is still FINISHED.
			e = new TransactionFinishedEvent(this, response.getStatusCode().intValue(), response.getDateTime(),
					response.getSchemeId(), response.getOutcome());
		} catch (TlvException ex) {
			e = new TransactionFinishedEvent(this, ex);
		}
		events.add(e);
		for (TransactionListener l : listeners) {
			l.onTransactionFinished(TransactionStatus.FINISHED, e);
		}
	}
}
