package com.oplus.rensalia.plugin.nlp;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.oplus.rensalia.plugin.nlp";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.0.23";

    public static final int VERSION_CODE = 1023;

    public static final String UNIT_NAME = "nlp_schedule";

    public static final String UNIT_ID = "187699201";

    public static final int UNIT_VERSION = 1023;
}
