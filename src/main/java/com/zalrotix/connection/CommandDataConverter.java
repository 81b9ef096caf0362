/*
 * Single-method contract that builds a typed Command from CommandData.
 */
package com.zalrotix.connection;

public interface CommandDataConverter {
    Command convert(final CommandData commandData);
}
