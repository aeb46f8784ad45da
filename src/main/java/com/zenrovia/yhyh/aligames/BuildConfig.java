package com.zenrovia.yhyh.aligames;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenrovia.yhyh.aligames";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.4.2";
    public static final int VERSION_CODE = 10402;
    /** Build info timestamp (milliseconds since epoch) */
    public static final long _BUILDINFO_TIMESTAMP = 1793177221452L;
}
