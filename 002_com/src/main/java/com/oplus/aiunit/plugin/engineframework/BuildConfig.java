package com.oplus.aiunit.plugin.engineframework;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oplus.aiunit.plugin.engineframework";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "unspecified";
  public static final int VERSION_CODE = 3000022;
}
