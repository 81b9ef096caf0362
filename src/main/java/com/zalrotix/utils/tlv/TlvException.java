/*
 * Checked error thrown when tag, length or item bytes cannot be parsed.
 */
package com.zalrotix.utils.tlv;

public class TlvException extends Exception {
    public TlvException(String message) {
        super(message);
    }
}
