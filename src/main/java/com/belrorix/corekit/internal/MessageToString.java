package com.belrorix.corekit.internal;

/**
 * Ends the metric models' toString: the builder holds ", name=value" pairs, whose leading ", " is
 * replaced by the message's prefix before the suffix closes the text.
 */
public final class MessageToString {
    private MessageToString() {}

    /**
     * Characters start..end are replaced by prefix; an empty builder gives prefix + suffix, e.g.
     * "KitAppApplicationOpen{}".
     */
    public static String finish(StringBuilder builder, int start, int end, String prefix, char suffix) {
        return builder.replace(start, end, prefix).append(suffix).toString();
    }
}
