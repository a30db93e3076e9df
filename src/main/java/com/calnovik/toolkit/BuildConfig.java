package com.calnovik.toolkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.calnovik.toolkit";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.62";
  public static final int VERSION_CODE = 66;
}
