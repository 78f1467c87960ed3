/*
 * Checks scanned parcel labels against a fixed label format and the current route prefix. It keeps
 * a trip load as newline-separated labels in scan order, with no duplicates and at most 200 items.
 */
package com.lorvanex.customer;

import java.util.LinkedHashSet;
import java.util.Locale;

/** Validates and collects numbered parcel labels for a trip load. */
public final class ParcelLabels {
    /**
     * Only static methods are offered, so no instances are made.
     */
    private ParcelLabels() {
    }

    /**
     * Trims and upper-cases with the root locale, then requires ZR-, CN or TZ, six digits, a colon
     * and an item number from 1 to 99999 with no leading zero. For example " zr-cn260001:12 "
     * becomes "ZR-CN260001:12", and with prefix "TZ" it is rejected as another route.
     */
    public static String normalize(String value, String prefix) {
        String label = value.trim().toUpperCase(Locale.ROOT);
        if (!label.matches("ZR-(CN|TZ)[0-9]{6}:[1-9][0-9]{0,4}")) {
            throw new IllegalArgumentException("Scan a numbered parcel label, such as ZR-CN260001:1.");
        }
        if (!label.startsWith("ZR-" + prefix)) {
            throw new IllegalArgumentException("This parcel belongs to another route. Switch routes in Staff.");
        }
        return label;
    }

    /**
     * Splits on runs of whitespace and commas and skips the empty piece a blank text gives. One
     * bad item fails the whole parse, and repeated labels are merged silently before the 200 limit
     * is checked.
     */
    public static LinkedHashSet<String> parse(String text, String prefix) {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        for (String item : text.trim().split("[\\s,]+")) {
            if (!item.isEmpty()) labels.add(normalize(item, prefix));
        }
        if (labels.size() > 200) throw new IllegalArgumentException("A trip can contain at most 200 items.");
        return labels;
    }

    /**
     * Unlike parse, a repeated scan throws. The existing text is checked again against the prefix,
     * and the result has no trailing newline: "ZR-CN260001:1" plus "zr-cn260001:2" gives
     * "ZR-CN260001:1\nZR-CN260001:2".
     */
    public static String append(String existing, String scan, String prefix) {
        LinkedHashSet<String> labels = parse(existing, prefix);
        String label = normalize(scan, prefix);
        if (!labels.add(label)) throw new IllegalArgumentException("This item is already in this load.");
        if (labels.size() > 200) throw new IllegalArgumentException("A trip can contain at most 200 items.");
        StringBuilder builder = new StringBuilder();
        for (String item : labels) {
            if (builder.length() > 0) builder.append("\n");
            builder.append(item);
        }
        return builder.toString();
    }
}
