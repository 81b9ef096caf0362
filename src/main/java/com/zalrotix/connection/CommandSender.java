/*
 * Contract for sending a Command, reporting failures as IOException.
 */
package com.zalrotix.connection;

import java.io.IOException;

public interface CommandSender {
    void send(final Command command) throws IOException;
}
