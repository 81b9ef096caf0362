package com.zalrotix.utils.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Structural equality for TlvItems. Tags registered as ignored skip the value comparison,
 * optionally still checking the value length.
 */
public class TlvItemComparator {

    private static class IgnoredTag {
        boolean checkLength;
        IgnoredTag(boolean checkLength) {
            this.checkLength = checkLength;
        }
    }

    private static class ComparisonException extends Exception {}

    private HashMap<TlvTag,IgnoredTag> ignoredTags = new HashMap<>();

    private void checkTag(TlvItem tlv1, TlvItem tlv2) throws ComparisonException {
        // Tags must be the same
        if (!tlv1.getTag().equals(tlv2.getTag())) {
            throw new ComparisonException();
        }
    }

    private void checkChildCount(TlvItem tlv1, TlvItem tlv2) throws ComparisonException {
        // Children count must be the same
        if (tlv1.getChildren().size() != tlv2.getChildren().size()) {
            throw new ComparisonException();
        }
    }

    private void checkValue(TlvItem tlv1, TlvItem tlv2) throws ComparisonException {
        // Items with children are compared through their children, no need to check the value
        if (tlv1.getChildren().size() != 0) {
            return;
        }
        // The lookup matches on tag byte content, at any nesting depth. It is reached only for
        // items without children.
        IgnoredTag ignoreConfig = ignoredTags.get(tlv1.getTag());
        // Ignore some tags (will still check length if specified)
        if (ignoreConfig != null) {
            // If we check length, values must have the same length
            if (ignoreConfig.checkLength) {
                if (tlv1.getValue().length != tlv2.getValue().length) {
                    throw new ComparisonException();
                }
            }
            return;
        }
        if (!Arrays.equals(tlv1.getValue(), tlv2.getValue())) {
            throw new ComparisonException();
        }
    }

    private void checkChildren(TlvItem tlv1, TlvItem tlv2) throws ComparisonException {
        // Items without children have no children to check
        if (tlv1.getChildren().size() == 0) {
            return;
        }
        // Compare all the children in sorted order (sorting on tags)
        List<TlvItem> children1 = new ArrayList<>(tlv1.getChildren());
        // Both lists are sorted by tag so child order does not matter. Children sharing a tag must
        // still appear in the same relative order.
        List<TlvItem> children2 = new ArrayList<>(tlv2.getChildren());
        children1.sort(TlvItem.COMPARATOR);
        children2.sort(TlvItem.COMPARATOR);
        // children2 is the same size, because checkChildCount ran earlier in areEqual.
        for (int i = 0; i < children1.size(); i++) {
            if (!areEqual(children1.get(i), children2.get(i))) {
                throw new ComparisonException();
            }
        }
    }

    /**
     * Calling this again for the same tag replaces the earlier checkLength setting.
     */
    public void addIgnoredTag(byte[] tag, boolean checkLength) {
        ignoredTags.put(new TlvTag(tag), new IgnoredTag(checkLength));
    }

    /*
     * Will compare all subfields
     *
     * Compared fields :
     * - tag
     * - value
     * - children (count, and content for each)
     * -> children are compared (sorted same way) with this method (recursive)
     */
    public boolean areEqual(TlvItem tlv1, TlvItem tlv2) {
        try {
            checkTag(tlv1, tlv2);
            // Must run before checkChildren, which indexes both child lists by the first list's
            // size.
            checkChildCount(tlv1, tlv2);
            checkValue(tlv1, tlv2);
            checkChildren(tlv1, tlv2);
        } catch (ComparisonException e) {
            return false;
        }
        return true;
    }
}
