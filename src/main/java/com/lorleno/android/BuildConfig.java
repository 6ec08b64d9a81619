package com.lorleno.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lorleno.lorleno";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5;
    public static final String VERSION_NAME = "1.0.2";
    public static final String ACCOUNT_ORIGIN = "https://api.updates.example";
    public static final String ACCOUNT_ENVIRONMENT = "production";
}
