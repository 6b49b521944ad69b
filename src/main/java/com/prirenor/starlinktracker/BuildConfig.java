package com.prirenor.starlinktracker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prirenor.starlinktracker";
  public static final String BUILD_TYPE = "release";
  public static final String RELEASES_URL = "https://github.com/example-user/StarlinkTracker-Updates/releases";
  public static final String SITE_UPDATE_JSON_URL = "https://apps.example/downloads/starlinktracker.json";
  public static final String UPDATE_JSON_URL = "https://github.com/example-user/StarlinkTracker-Updates/releases/latest/download/update.json";
  public static final String VERSION_NAME = "0.2.9";
  public static final int VERSION_CODE = 210;
  public static final String WEBSITE_URL = "https://www.apps.example";
}
