package com.oplus.rensalia.plugin.scan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
@SuppressWarnings("all")
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oplus.rensalia.plugin.scan";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1008;
  public static final String VERSION_NAME = "1.0.8";
}
