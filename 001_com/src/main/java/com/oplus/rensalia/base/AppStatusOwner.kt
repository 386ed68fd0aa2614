package com.oplus.rensalia.base

import com.oplus.ai.ui.base.util.CommonUtils
import android.os.Build
import android.util.Log
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.compat.SystemFeatureCompat
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.coreapp.appfeature.AppFeatureProviderUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.time.measureTimedValue

/**
 * Collect the status of running rensalia app, including authorization.
 */
object AppStatusOwner {

    private const val TAG = "AppStatusOwner"

    /**
     * Read once per process, so changing the property later has no effect until restart.
     */
    private val authPropDisabled: Boolean by lazy {
        SystemPropertiesCompat.getBoolean("debug.rensalia.authority.disabled")
    }

    val routeOptionDisabled: Boolean by lazy {
        SystemPropertiesCompat.getBoolean("debug.rensalia.route.option.disabled")
    }

    private val debugMode: Boolean by lazy {
        SystemPropertiesCompat.getBoolean("debug.rensalia.env")
    }

    private val sellMode: Boolean by lazy {
        SystemFeatureCompat.isSaleMode(BaseApplication.getApplication())
    }

    private const val REGION_DOMESTIC = "domestic"
    private const val REGION_GDPR = "gdpr"

    val apiVersion = ApiVersionUtils.oplusVersion

    var appId: String = ""
        private set
    @Volatile
    private var product: String = OSProductType.FULL.type
    var region: String = ""
        private set
    private var version: String = ""
    private var versionCode = 0
    private var authEnabled = true

    private val lock = Any()
    private var productDeferred: Deferred<String>? = null


    /**
     * Check if the auth enabled status.
     *
     * Set `adb shell setprop debug.rensalia.authority.disabled true` to disable auth.
     */
    fun isAuthEnabled(): Boolean {
        // The debug property overrides authEnabled.
        return if (authPropDisabled) {
            false
        } else {
            authEnabled
        }
    }

    /**
     * Auth is available now. Always available in the domestic region; elsewhere the switch
     * checks and the user setup must pass.
     *
     * @return true for available
     */
    @JvmStatic
    fun isAuthAvailable(): Boolean {
        // Outside the domestic region, auth is unavailable when auto download is off while the
        // privacy agreement is pending, or when user setup is incomplete.
        if (!isDomestic()) {
            if (!SwitchCompat.isAutoDownloadEnabled(BaseApplication.getApplication()) &&
                SwitchCompat.isPrivacyAgreementPending()) {
                return false
            }

            if (!CommonUtils.isUserSetupComplete(BaseApplication.getApplication())) {
                return false
            }
        }
        return true
    }

    /**
     * Get the app's version code.
     */
    fun getVersionCode(): Int {
        return versionCode
    }

    /**
     * Check if the status is running in debug mode.
     *
     * Set `adb shell setprop debug.rensalia.env true` to enable debug mode.
     */
    fun isDebugMode(): Boolean {
        return debugMode
    }

    /**
     * Means the region where the device is located.
     *
     * Possible values are `CN`, `EUEX` and `APC`.
     */
    @JvmStatic
    fun getRegionCode(): String {
        // Any other region, including the empty value before init, maps to APC.
        return when(region) {
            REGION_DOMESTIC -> "CN"
            REGION_GDPR -> "EUEX"
            else -> "APC"
        }
    }

    /**
     * Get the OS product type, waiting for the pending asynchronous fetch if there is one.
     */
    fun getProduct(): String {
        // Once the fetch has been consumed, the lock is skipped.
        if (productDeferred != null) {
            synchronized(lock) {
                // Only the first caller after init waits here. The lock holds others until the
                // deferred is cleared, and after that they read the stored product without
                // blocking.
                productDeferred?.let { runBlocking {
                    try {
                        product = it.await()
                    } catch (e: CancellationException) {
                        LogUtil.e(TAG, "get product Deferred canceled", e)
                    }
                } }
                // Cleared even after a cancellation, so the fetch is not retried until init runs
                // again.
                productDeferred = null
            }
        }
        return product
    }

    /**
     * Check if the status is running in sell mode.
     */
    fun isSellMode(): Boolean {
        return sellMode
    }

    /**
     * Collect debug info for easy debugging.
     *
     * The result is like: {id: com.oplus.rensalia, product: full, region: xx, ver: xx, auth: true/false, rod: true/false, android: xx, OplusOS: xx}
     */
    @JvmStatic
    fun toDebugString(): String {
        // getProduct may block here until the product fetch finishes.
        return "{id: $appId" +
                ", product: ${getProduct()}" +
                ", region: $region" +
                ", ver: $version" +
                ", auth: ${isAuthEnabled()}" +
                ", rod: ${routeOptionDisabled}" +
                ", android: ${Build.VERSION.SDK_INT}" +
                ", OplusOS: $apiVersion" +
                "}"
    }

    val cachedList = ArrayList<String>()
    val cacheLock = Any()

    @JvmStatic
    fun updateCache(list: List<String>) {
        // Clearing and refilling happen as one step under cacheLock. An empty list leaves the
        // cache empty.
        synchronized(cacheLock) {
            cachedList.clear()
            cachedList.addAll(list)
        }
    }

    private const val PRODUCT_KEY = "com.oplus.rensalia.os_product_type"
    private const val DEFAULT_PRODUCT = "full"

    internal fun init() {
        appId = "com.oplus.rensalia"
        region = "domestic"
        versionCode = 1601021
        version = "16.1.21"
        authEnabled = true

        synchronized(lock) {
            // Runs off the caller's thread. getProduct only blocks on it when the product is first
            // needed.
            productDeferred = DefaultThreadScope.DEFAULT.async {
                var fetched = ""
                val spent = measureTimedValue {
                    val contentResolver = BaseApplication.getApplication().contentResolver
                    fetched = AppFeatureProviderUtils.getString(contentResolver, PRODUCT_KEY, "")
                }.duration
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "startGetProduct, got \"$fetched\", spent $spent")
                }
                // Empty covers the "" default passed to the provider when the key has no value.
                if (fetched.isEmpty()) {
                    LogUtil.p(TAG, "startGetProduct, empty os product type from appfeature, use the given default: $DEFAULT_PRODUCT")
                    fetched = DEFAULT_PRODUCT
                }
                // check if recognized
                try {
                    // Unrecognized values are replaced with FULL, so fromType on a fetched product
                    // never throws in isFullProduct and its siblings.
                    OSProductType.fromType(fetched)
                } catch (e: IllegalArgumentException) {
                    LogUtil.d(TAG, "startGetProduct, unknown os product type: $fetched, fell back to ${OSProductType.FULL.type} ")
                    fetched = OSProductType.FULL.type
                }
                fetched
            }
        }
    }

    enum class OSProductType(val type: String) {
        FULL("full"),
        LIGHT("light"),
        LIGHT_HIGH("light_h");

        companion object {
            /**
             * Throws IllegalArgumentException for any string that does not match a type exactly,
             * including case.
             */
            fun fromType(type: String): OSProductType {
                return entries.find { it.type == type }
                    ?: throw IllegalArgumentException("Invalid type: $type")
            }
        }

    }

    /**
     * Check if the OS in domestic region
     */
    @JvmStatic
    fun isDomestic(): Boolean {
        return region == REGION_DOMESTIC
    }

    /**
     * Check FULL product
     */
    @JvmStatic
    fun isFullProduct(): Boolean {
        return OSProductType.FULL == OSProductType.fromType(getProduct())
    }

    /**
     * Check LIGHT product
     */
    @JvmStatic
    fun isLightProduct(): Boolean {
        return OSProductType.LIGHT == OSProductType.fromType(getProduct())
    }

    /**
     * Check LIGHT_HIGH product
     */
    @JvmStatic
    fun isLightHighProduct(): Boolean {
        return OSProductType.LIGHT_HIGH == OSProductType.fromType(getProduct())
    }
}
