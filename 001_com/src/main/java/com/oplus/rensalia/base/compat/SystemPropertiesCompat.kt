/*
 * Reads Android system properties through a wrapper. Each read catches any exception, logs it and
 * returns the caller's default. Build properties such as the ROM and OTA versions are read lazily
 * once and then kept for the life of the process. The OTA version prefers a debug override when
 * that override names a PRE or DEV build. getEnvironment combines the OTA version with the
 * sale-mode check to sort the build into a category.
 */
package com.oplus.rensalia.base.compat

import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.wrapper.os.SystemProperties

object SystemPropertiesCompat {
    private const val TAG = "SystemPropertiesCompat"

    /**
     * Empty when the debug property is unset; otaVersion is its only reader.
     */
    private val debugOtaVersion by lazy { getString("debug.rensalia.ota.version", "") }

    /**
     * Gives the getter a JVM name other than getOtaVersion, which the public function below
     * already uses.
     */
    @get:JvmName("readOtaVersion")
    private val otaVersion by lazy {
        // The match ignores case: a debug value "v1-pre" is used as is, while "v1-rel" falls back
        // to the build property.
        if (debugOtaVersion.contains("PRE", true) || debugOtaVersion.contains("DEV", true)) {
            debugOtaVersion
        } else {
            getString("ro.build.version.ota", "ota_version")
        }
    }

    private val romVersion by lazy {
        val value = getString("ro.build.display.id", "rom_version")
        LogUtil.debug(TAG, "romVersion = $value")
        value
    }

    private val releaseType by lazy {
        val value = getBoolean("ro.build.release_type")
        LogUtil.debug(TAG, "releaseType = $value")
        value
    }

    val operator by lazy {
        val value = getString("persist.sys.channel.info", "")
        LogUtil.debug(TAG, "operator = $value")
        value
    }

    val socModel by lazy {
        // The value is upper-cased, so "abc" is stored as "ABC"; an unset property stays empty.
        val value = getString("ro.soc.model", "").uppercase()
        LogUtil.debug(TAG, "socModel = $value")
        value
    }

    val odmType by lazy {
        val value = getString("ro.oplus.odm_type", "").uppercase()
        LogUtil.debug(TAG, "odmType = $value")
        value
    }

    val productSeries by lazy {
        val value = getString("ro.oplus.product.series", "").uppercase()
        LogUtil.debug(TAG, "productSeries = $value")
        value
    }

    private val brand by lazy {
        val value = getString("ro.product.brand", "").uppercase()
        LogUtil.debug(TAG, "brand = $value")
        value
    }

    fun getOtaVersion(): String {
        return otaVersion
    }

    /** 1: PRE build, 2: DEV build, 3: sale mode, 0: otherwise */
    @JvmStatic
    fun getEnvironment(): Int {
        return when {
            // Order matters: a version containing both PRE and DEV yields 1, and sale mode is
            // queried only when neither appears.
            getOtaVersion().contains("PRE", true) -> 1
            getOtaVersion().contains("DEV", true) -> 2
            SystemFeatureCompat.isSaleMode(BaseApplication.getApplication()) -> 3
            else -> 0
        }
    }

    /**
     * Returns the same result as getString; only the log text differs.
     */
    @JvmStatic
    fun get(key: String, default: String): String {
        return runCatching {
            SystemProperties.get(key, default)
        }.onFailure {
            LogUtil.warn(TAG, "get exception. key:$key, exception:$it")
        }.getOrDefault(default)
    }

    /**
     * An unset property and a failed read both yield false.
     */
    fun getBoolean(key: String): Boolean {
        return runCatching {
            SystemProperties.getBoolean(key, false)
        }.onFailure {
            LogUtil.warn(TAG, "getBoolean exception. key:$key, exception:$it")
        }.getOrDefault(false)
    }

    @JvmStatic
    fun getInt(key: String, default: Int): Int {
        return runCatching {
            SystemProperties.getInt(key, default)
        }.onFailure {
            LogUtil.warn(TAG, "getInt exception. key:$key, exception:$it")
        }.getOrDefault(default)
    }

    @JvmStatic
    fun getVirtualMemory(): Long {
        return runCatching {
            // 8 is returned both when the property is unset and when the read throws.
            SystemProperties.getLong("rensalia.virtual.memory", 8L)
        }.onFailure {
            LogUtil.warn(TAG, "getLong exception. key:rensalia.virtual.memory, exception:$it")
        }.getOrDefault(8L)
    }

    @JvmStatic
    fun getString(key: String, default: String): String {
        return runCatching {
            SystemProperties.get(key, default)
        }.onFailure {
            LogUtil.warn(TAG, "getString exception. key:$key, exception:$it")
        }.getOrDefault(default)
    }

    @JvmStatic
    fun getCloudConfigPreview(): Int {
        // Preview is reported on only when both debug flags are true; an unset flag counts as
        // false.
        val heytapPreview = getBoolean("debug.heytap.cloudconfig.preview")
        val oplusPreview = getBoolean("debug.oplus.cloudconfig.preview")
        return if (heytapPreview && oplusPreview) {
            1 // on
        } else {
            0 // off
        }
    }
}
