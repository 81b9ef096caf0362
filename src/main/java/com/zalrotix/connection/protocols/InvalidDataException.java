/*
 * Protocol exception for data that cannot be accepted, with an optional message.
 */
package com.zalrotix.connection.protocols;

/**
 * @see ProtocolException
 */
public class InvalidDataException extends ProtocolException {
    public InvalidDataException() {

    }

    public InvalidDataException(String msg) {
        super(msg);
    }
}
