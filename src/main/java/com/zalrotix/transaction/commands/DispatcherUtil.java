package com.zalrotix.transaction.commands;

import com.zalrotix.connection.dispatcher.Dispatcher;

public final class DispatcherUtil {

    public static void registerTransactionCommands(Dispatcher dispatcher) {
        dispatcher.registerCommand(DisplayMenuRequest.COMMAND, DisplayMenuRequest.CONVERTER);
        dispatcher.registerCommand(DisplayTextRequest.COMMAND, DisplayTextRequest.CONVERTER);
        dispatcher.registerCommand(GetAmountRequest.COMMAND, GetAmountRequest.CONVERTER);
        dispatcher.registerCommand(NotifyKernelId.COMMAND, NotifyKernelId.CONVERTER);
        dispatcher.registerCommand(OnlineRequest.COMMAND, OnlineRequest.CONVERTER);
        dispatcher.registerCommand(OutcomeParameter.COMMAND, OutcomeParameter.CONVERTER);
        dispatcher.registerCommand(PinRequest.COMMAND, PinRequest.CONVERTER);
        dispatcher.registerCommand(0x30, ReadyForSales.CONVERTER);
        dispatcher.registerCommand(0xE6, ReceiptData.CONVERTER);
        dispatcher.registerCommand(0xF7, DekDet.CONVERTER);
        dispatcher.registerCommand(DisplayLed.COMMAND, DisplayLed.CONVERTER);
    }

}
