/*
 * Converts received CommandData into a NotifyKernelId command using one shared, stateless
 * converter object reached through getInstance.
 */
package com.zalrotix.transaction.commands;

import com.zalrotix.connection.Command;
import com.zalrotix.connection.CommandData;
import com.zalrotix.connection.CommandDataConverter;

final class NotifyKernelIdConverter implements CommandDataConverter {

    private static final NotifyKernelIdConverter INSTANCE = new NotifyKernelIdConverter();

    /**
     * The private constructor keeps INSTANCE as the only object, so callers must use getInstance.
     */
    private NotifyKernelIdConverter() {
        // build only from instance
    }

    @Override
    public Command convert(CommandData commandData) {
        return new NotifyKernelId(commandData);
    }

    public static CommandDataConverter getInstance() {
        return INSTANCE;
    }

}
