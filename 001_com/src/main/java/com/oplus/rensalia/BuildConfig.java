package com.oplus.rensalia;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean authorizeSwitchOn = true;
    public static final String APPLICATION_ID = "com.oplus.rensalia";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "ballFullExportAall";
    public static final int VERSION_CODE = 1402007;
    public static final String VERSION_NAME = "14.2.7";
    public static final String FLAVOR_brand = "ball";
    public static final String FLAVOR_product = "full";
    public static final String FLAVOR_region = "export";
    public static final String FLAVOR_apilevel = "aall";
    public static final boolean OPEN_UPDATE_CONFIG = false;
    public static final boolean OPEN_UPDATE = false;
    public static final String PRODUCT = "full";
    public static final String REGION = "export";
}
