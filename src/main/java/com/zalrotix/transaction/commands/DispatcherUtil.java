/*
 * Registers the incoming transaction command codes with a dispatcher, pairing each code with the
 * converter that turns raw CommandData into the matching command object.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.dispatcher.Dispatcher;

public final class DispatcherUtil {

    /**
     * Call this before commands arrive, so that each of these eleven codes already has its
     * converter in the dispatcher. Each converter is the shared instance held in the command's
     * static CONVERTER field.
     */
    public static void registerTransactionCommands(Dispatcher dispatcher) {
        dispatcher.registerCommand(DisplayMenuRequest.COMMAND, DisplayMenuRequest.CONVERTER);
        dispatcher.registerCommand(DisplayTextRequest.COMMAND, DisplayTextRequest.CONVERTER);
        dispatcher.registerCommand(GetAmountRequest.COMMAND, GetAmountRequest.CONVERTER);
        dispatcher.registerCommand(NotifyKernelId.COMMAND, NotifyKernelId.CONVERTER);
        dispatcher.registerCommand(OnlineRequest.COMMAND, OnlineRequest.CONVERTER);
        dispatcher.registerCommand(OutcomeParameter.COMMAND, OutcomeParameter.CONVERTER);
        dispatcher.registerCommand(PinRequest.COMMAND, PinRequest.CONVERTER);
        dispatcher.registerCommand(ReadyForSales.COMMAND, ReadyForSales.CONVERTER);
        dispatcher.registerCommand(ReceiptData.COMMAND, ReceiptData.CONVERTER);
        dispatcher.registerCommand(DekDet.COMMAND, DekDet.CONVERTER);
        dispatcher.registerCommand(DisplayLed.COMMAND, DisplayLed.CONVERTER);
    }

}
