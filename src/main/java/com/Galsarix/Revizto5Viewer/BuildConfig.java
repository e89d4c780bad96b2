package com.Galsarix.Revizto5Viewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.Galsarix.Revizto5Viewer";
  public static final String BUILD_TYPE = "release";
  // Field from default config.
  public static final int VERSION_CODE = 110830;
  // Field from default config.
  public static final String VERSION_NAME = "5.16.6";
}
