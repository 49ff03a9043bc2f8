package com.dormevex.g0000001;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final String APPLICATION_ID = "com.dormevex.g0000001";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "v2.13";
    public static final int VERSION_CODE = 2130;
}
