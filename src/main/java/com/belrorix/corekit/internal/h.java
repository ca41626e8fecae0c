package com.belrorix.corekit.internal;

/**
 * Ends the metric models' toString: the builder holds ", name=value" pairs, whose leading ", " is
 * replaced by the message's prefix before the suffix closes the text.
 */
public final class h {
    private h() {}

    /**
     * Characters start..end are replaced by prefix; an empty builder gives prefix + suffix, e.g.
     * "KitAppApplicationOpen{}".
     */
    public static String a(StringBuilder builder, int start, int end, String prefix, char suffix) {
        return builder.replace(start, end, prefix).append(suffix).toString();
    }
}
