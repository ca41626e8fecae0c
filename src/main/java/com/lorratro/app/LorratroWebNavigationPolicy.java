package com.lorratro.app;

/**
 * Decides which pages are the app's own: only the packaged page under file:///android_asset/ may
 * use the bridges.
 */
final class LorratroWebNavigationPolicy {
    static final String PACKAGED_ROOT = "file:///android_asset/";

    private LorratroWebNavigationPolicy() {}

    /**
     * False for null, for every other scheme or host, and for a path that climbs out of the
     * asset folder, such as file:///android_asset/../data. The query and fragment, which carry a
     * notification's details, are not part of that check.
     */
    static boolean isPackagedAsset(String url) {
        String path = url == null ? "" : url.split("[?#]", 2)[0];
        return path.startsWith(PACKAGED_ROOT) && !path.contains("..");
    }
}
