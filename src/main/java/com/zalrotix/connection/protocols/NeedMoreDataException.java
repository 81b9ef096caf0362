package com.zalrotix.connection.protocols;

/**
 * Exception used when the data buffer does not contain enough data to initialize the object
 * calling the Exception. It is desirable to thrown by protocol frame initializers.
 *
 * @see ProtocolException
 */
public class NeedMoreDataException extends ProtocolException {
}
