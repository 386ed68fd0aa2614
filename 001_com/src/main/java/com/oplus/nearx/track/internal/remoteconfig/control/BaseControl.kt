/*
 * Shared base for the track SDK's remote config controls. It lazily builds one CloudConfigCtrl per
 * instance from the product id, region, random-time flag and app id passed by the subclass, using
 * the subclass's parser and service classes. Subclasses subscribe through control. checkUpdate2
 * limits explicit update checks to at most one every two minutes, and onProductUpdated forwards
 * update results only for this instance's product id.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import android.os.SystemClock
import com.heytap.common.LogLevel
import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.cloudconfig.DynamicAreaHost
import com.heytap.nearx.cloudconfig.Env
import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.device.ApkBuildInfo
import com.heytap.nearx.cloudconfig.retry.CustomRetryPolicy
import com.oplus.nearx.track.internal.common.BrandRegions
import com.oplus.nearx.track.internal.remoteconfig.CloudConfigLogHook
import com.oplus.nearx.track.internal.remoteconfig.TrackCloudHttpClient
import com.oplus.nearx.track.internal.utils.BrandUtils
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.PhoneMsgUtil
import kotlin.math.abs

abstract class BaseControl(
    protected val productId: String,
    private val randomTimeEnabled: Boolean,
    /**
     * 接入方appId
     */
    appId: Long,
    /**
     * 接入方区域
     */
    private val region: String
) {
    /**
     * Elapsed-realtime timestamp of the last attempted check. It starts at 0, so whether the first
     * check runs depends on how long the device has been up.
     */
    private var lastCheckTime = 0L

    /**
     * Built on first access, after the subclass constructor has run, so createParser and
     * serviceClasses can safely read subclass fields. The environment follows
     * AppContextProvider.trackEnv: TEST maps to Env.TEST and anything else to Env.RELEASE.
     */
    val control: CloudConfigCtrl by lazy {
        val httpClient: TrackCloudHttpClient =
            TrackCloudHttpClient(appId)
        val parser: ConfigParser = createParser()
        val classes: Array<Class<*>> = serviceClasses().toTypedArray()
        CloudConfigCtrl.Builder()
            .apiEnv(if (com.oplus.nearx.track.internal.common.content.AppContextProvider.trackEnv == com.oplus.nearx.track.internal.common.TrackEnv.TEST) {
                Env.TEST
            } else {
                Env.RELEASE
            })
            .logLevel(LogLevel.LEVEL_VERBOSE)
            .logHook(CloudConfigLogHook())
            .productId(this.productId)
            .areaHost(
                DynamicAreaHost()
            )
            .defaultConfigs(parser, *(classes.copyOf()))
            .setBuildInfo(
                ApkBuildInfo(
                    null,
                    null,
                    this.region,
                    0,
                    mapOf("C_OS_VERSION" to (PhoneMsgUtil.osVersion
                        ?: "")),
                    // brand name reported for the device's brand id
                    when (BrandUtils.brandId) {
                        // Brand ids 1 to 3 map to BrandRegions names; any other id is reported as
                        // "other".
                        1 -> BrandRegions.FIRST_BRAND
                        2 -> BrandRegions.SECOND_BRAND
                        3 -> BrandRegions.THIRD_BRAND
                        else -> "other"
                    }
                )
            )
            .setRetryPolicy(CustomRetryPolicy(3, 30))
            .networkCallback(NetworkAvailabilityListener())
            .enableRandomTimeRequest(randomTimeEnabled)
            .setVersion(30419)
            .apply {
                // The gateway flag is read only when control is built, so changing it later has no
                // effect on an existing control.
                if (com.oplus.nearx.track.internal.common.content.AppContextProvider.gatewayUpdate) {
                    setGatewayUpdate()
                }
            }
            .setHttpClient(httpClient)
            .build(com.oplus.nearx.track.internal.common.content.AppContextProvider.getContext())
    }


    /**
     * Worked example: with lastCheckTime 0 and now at 100000 ms, the gap is below 120000, so
     * nothing happens. At now 130000 the check runs, and the next one is allowed only after
     * 250000.
     */
    fun checkUpdate2() {
        val now = SystemClock.elapsedRealtime()
        // update is checked at most once every two minutes
        val isTimeToUpdate = abs(now - lastCheckTime) > 2 * 60 * 1000L
        LogUtil.logger.d(
            "BaseControl",
            "[$productId] [${javaClass.simpleName}] checkUpdate lastCheckTime=$lastCheckTime, interval =${abs(
                now - lastCheckTime
            )}, isTimeToUpdate=$isTimeToUpdate", null
        )
        if (isTimeToUpdate) {
            // The timestamp is stored before the call, so a failed check also starts a new
            // two-minute wait.
            lastCheckTime = now
            // Builds control first if it does not exist yet; the boolean result is only used for
            // logging.
            val updateRes = control.checkUpdate()
            if (updateRes) {
                LogUtil.logger.d(
                    "BaseControl",
                    "[$productId] [${javaClass.simpleName}] checkUpdate productId of [$productId], checkUpdate success!",null
                )
            } else {
                LogUtil.logger.d(
                    "BaseControl",
                    "[$productId] [${javaClass.simpleName}] checkUpdate productId of [$productId], checkUpdate fail!",null
                )
            }
        }
    }

    /**
     * Called once, from the lazy control initializer, to supply the key and version for each
     * service class.
     */
    abstract fun createParser(): ConfigParser

    abstract fun serviceClasses(): List<Class<*>>

    /**
     * Results for other product ids are ignored; on a match, the result code is forwarded to
     * control, which is built first if needed.
     */
    fun onProductUpdated(result: Int, productId: String) {
        if (this.productId == productId) {
            control.notifyProductUpdated(result)
        }
    }

    companion object {
    }
}
