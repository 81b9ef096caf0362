/*
 * Callback contract for code that follows a payment transaction, with one method for each kind of
 * event from start to finish, each taking its own event type. It extends the EventListener marker
 * interface and so inherits no methods of its own.
 */
package com.zalrotix.transaction;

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

import java.util.EventListener;

public interface TransactionListener extends EventListener {

    void onTransactionStarted(TransactionStartedEvent event);

    /**
     * This is the only callback that receives a TransactionManager.TransactionStatus as well as
     * its event object.
     */
    void onTransactionFinished(TransactionManager.TransactionStatus status, TransactionFinishedEvent event);

    void onOutcomeReceived(OutcomeReceivedEvent event);

    void onDisplayTextRequested(DisplayTextRequestEvent event);

    void onDisplayMenuRequested(DisplayMenuRequestEvent event);

    void onPinRequested(PinRequestEvent event);

    /**
     * Online authorization is spread over three callbacks, this one,
     * onDelayedAuthorizationReceived and onReversalReceived, each with its own event type.
     */
    void onOnlineRequested(OnlineRequestEvent event);

    void onDelayedAuthorizationReceived(DelayedAuthorizationEvent event);

    void onReceiptDataReceived(ReceiptDataEvent event);

    void onNotifyKernelIdReceived(NotifyKernelIdEvent event);

    void onGetAmountRequested(GetAmountRequestEvent event);

    void onReversalReceived(OnlineReversalEvent event);

    void onDekRequest(DekRequestEvent event);

}
