/*
 * Holds one decoded TLV element: its tag, its length, its raw value bytes and, for constructed
 * tags, the child items the parser decoded from that value. Equality goes through a fresh
 * TlvItemComparator, which checks tags, values and tag-sorted children recursively; the hash uses
 * only the tag.
 */
package com.zalrotix.utils.tlv;

import com.zalrotix.utils.common.StringUtils;
import com.google.common.primitives.UnsignedBytes;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class TlvItem implements Serializable {

    // Compares by tag only, wont compare any other subfield
    public static final Comparator<? super TlvItem> COMPARATOR = (item1, item2) -> {
        // Bytes compare unsigned, so a 0x9F tag sorts after 0x5F, and a tag that is a prefix of a
        // longer one sorts first.
        return UnsignedBytes.lexicographicalComparator().compare(item1.getTag().getBytes(), item2.getTag().getBytes());
    };

    private final TlvTag tag;
    private final TlvLength length;
    private final byte[] value;
    private final LinkedList<TlvItem> children = new LinkedList<>();

    TlvItem(TlvTag tag, TlvLength length, byte[] value) {
        this.tag = tag;
        this.length = length;
        this.value = value;
    }

    TlvItem(TlvTag tag, TlvLength length, byte[] value, List<TlvItem> children) {
        this(tag, length, value);
        // The child references are copied into this item's own list, so the caller's list may
        // change afterwards without effect.
        this.children.addAll(children);
    }

    public final TlvTag getTag() {
        return tag;
    }

    public final TlvLength getLength() {
        return length;
    }

    /**
     * Returns the stored array itself; writing into it changes this item.
     */
    public final byte[] getValue() {
        return value;
    }

    public final String getValueHex() {
        return StringUtils.convertBytesToHex(value);
    }


    public final String getValueHex(String separator) {
        return StringUtils.convertBytesToHex(value, separator);
    }

    public final List<TlvItem> getChildren() {
        return Collections.unmodifiableList(children);
    }

    @Override
    public final String toString() {
        return String.format("TlvItem(tag=%s, value=%s)", tag.toString(), getValueHex());
    }

    /*
     * Will compare all subfields
     */
    @Override
    public boolean equals(Object other) {
        // A new comparator has no ignored tags, so every value byte counts.
        return other instanceof TlvItem && new TlvItemComparator().areEqual(this, (TlvItem) other);
    }

    // Equal items always have equal tags
    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
