package com.lorratro.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.lorratro.app.test";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 10910;
    public static final String VERSION_NAME = "1.6.310";
}
