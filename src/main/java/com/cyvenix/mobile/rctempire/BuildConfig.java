package com.cyvenix.mobile.rctempire;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvenix.mobile.rctempire";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 386713000;
  public static final String VERSION_NAME = "3.49.0";
}
