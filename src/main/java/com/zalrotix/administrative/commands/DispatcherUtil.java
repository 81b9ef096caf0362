/*
 * Registers a converter for each of the eight administrative command values on a dispatcher, so
 * that incoming replies carrying those values can be turned into their command types.
 */
package com.zalrotix.administrative.commands;

import com.zalrotix.connection.dispatcher.Dispatcher;

public final class DispatcherUtil {

    /**
     * Each command value is paired with the converter defined in the same class, so no class's
     * converter receives another command's value.
     */
    @SuppressWarnings("unchecked")
    public static void registerAdministrativeCommands(Dispatcher dispatcher) {

        dispatcher.registerCommand(SendFile.COMMAND, SendFile.CONVERTER);
        dispatcher.registerCommand(CleanTorns.COMMAND, CleanTorns.CONVERTER);
        dispatcher.registerCommand(GetConfList.COMMAND, GetConfList.CONVERTER);
        dispatcher.registerCommand(GetDateTime.COMMAND, GetDateTime.CONVERTER);
        dispatcher.registerCommand(GetKernelInfos.COMMAND, GetKernelInfos.CONVERTER);
        dispatcher.registerCommand(SetDateTime.COMMAND, SetDateTime.CONVERTER);
        dispatcher.registerCommand(ResetTransactionLogs.COMMAND, ResetTransactionLogs.CONVERTER);
        dispatcher.registerCommand(GetFirmwareVersion.COMMAND, GetFirmwareVersion.CONVERTER);

    }

}
