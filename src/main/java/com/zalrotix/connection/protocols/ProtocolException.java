package com.zalrotix.connection.protocols;

import java.io.IOException;

/**
 * Exception class that should be used by protocols.<br>
 * Note: Some Exceptions can be expected such as not enough data in the buffer. The extended
 * exceptions : {@link InvalidDataException} and {@link NeedMoreDataException} are used to detect
 * this cases.
 */
public class ProtocolException extends IOException {

    public ProtocolException() {

    }

    public ProtocolException(String msg) {
        super(msg);
    }

    /**
     * Extends IOException, so any catch of IOException also receives protocol errors; this form
     * keeps the cause.
     */
    public ProtocolException(Throwable e) {
        super(e);
    }
}
