package com.belvolix.app;

/**
 * 빌드 설정 상수.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.belvolix.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;
    public static final String PAGES_BASE_URL = "https://app-pages.example";
}
