package com.zentanex.app;

public final class BuildConfig {
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "0.4.0";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.zentanex.app";
    public static final String BUILD_TYPE = "release";
    public static final String UPDATE_FEED = "https://app-feed.example/api/app/latest";
}
