/*
 * Tag classes TlvTag.getTlvClass chooses from the first byte's top two bits.
 */
package com.zalrotix.utils.tlv;

public enum TlvClass {
    Universal,
    Application,
    Context,
    Private
}
