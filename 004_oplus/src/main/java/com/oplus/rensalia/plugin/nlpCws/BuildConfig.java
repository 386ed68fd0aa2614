package com.oplus.rensalia.plugin.nlpCws;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.oplus.rensalia.plugin.nlpCws";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1001;
  public static final String VERSION_NAME = "1.0.1";
  public static final int UNIT_VERSION = 1001;
  public static final String UNIT_ID = "187699203";
  public static final String UNIT_NAME = "word_segment";
}
