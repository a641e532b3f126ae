package com.ralvovo.walls1;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "Lcom/rajd/livewallpapers/ip132/";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "oneplus4";
    public static final int VERSION_CODE = 2098180;
    public static final String VERSION_NAME = "1.0";
}
