package com.ralbetec.onclan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralbetec.onclan";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "defaultFlavor";
    public static final int VERSION_CODE = 150615;
    public static final String VERSION_NAME = "2.0";
}
