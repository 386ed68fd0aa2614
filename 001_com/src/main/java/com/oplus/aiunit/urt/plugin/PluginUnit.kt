/*
 * Wraps a plugin object behind the unit interface. Attach and detach run the base unit's step
 * first and then forward to the plugin, and the plugin's code wins whenever it gives one.
 * Processing puts account, sell-mode and version params into the frame, hands the frame to the
 * plugin, and then removes some of those params again. The plugin reference is mutable shared
 * state: destroy sets it to null, and processInner refills it, along with task config, callback
 * and state, from a fresh unit that the callback builds when the proxy is missing or the unit is
 * idle. Anything thrown is turned into a fixed return code and reported to the injected track
 * sink, and is not propagated.
 */
package com.oplus.aiunit.urt.plugin

import android.os.Trace
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.ApiVersionUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.rensalia.third.dcs.data.ProcErrorTrack
import com.oplus.rensalia.third.dcs.data.UnitLoadTrack
import com.oplus.aiunit.urt.base.BaseUnit
import com.oplus.aiunit.urt.base.ProcessResult
import com.oplus.aiunit.urt.base.UnitTaskHandler
import org.koin.core.component.inject
import tracking.TrackDataSink

/**
 * The proxy passed in may be null. In that case processing returns kErrorPluginNotUsable unless a
 * relaunch supplies a proxy.
 */
open class PluginUnit constructor(
    proxy: IAIPlugin?,
    taskConfig: OapTaskConfig,
    private var callback: UnitTaskHandler?
) : BaseUnit(taskConfig) {

    companion object {
        /**
         * These are public result keys for frames sent back to a client; the speech subclass fills
         * them when its pre-check fails.
         */
        const val KEY_RESULT = "asr_result"
        const val KEY_STATUS = "asr_status"
        const val KEY_CACHE = "asr_cache"
        const val ERROR_CODE_NONE = 0

        /**
         * These are param keys for account data written into frames or configs; clear removes the
         * same keys from the frame's params.
         */
        private const val KEY_ACCOUNT_TOKEN = "ai::key::account_token"
        private const val KEY_ACCOUNT_DEVICE_ID = "ai::key::account_device_id"
        private const val KEY_ACCOUNT_SSOID_ID = "ai::key::account_ssoid"
    }

    /**
     * It is replaced by set and set to null by destroy; a null value makes processInner try a
     * relaunch first.
     */
    var proxy: IAIPlugin? = proxy

    /**
     * It is resolved lazily through Koin, so the sink is first looked up when an error or a failed
     * load is reported.
     */
    private val dcsTrackManager: TrackDataSink by inject()

    /**
     * Despite the name, this returns nothing. For article-summary configs it copies the account
     * token and device id into the frame and skips any that is null. Only the token's length is
     * logged.
     */
    private fun isArticleSummary(framePackage: FramePackage) {
        if(runningConfig.isArticleSummary()){
            val accountInfo = runningConfig.accountInfo
            val token = accountInfo.token
            val deviceId = accountInfo.deviceId
            LogUtil.error(tag, "isArticleSummary  token:${token?.length}")
            if(token != null)
                framePackage.setParam(KEY_ACCOUNT_TOKEN, token)
            if(deviceId != null)
                framePackage.setParam(KEY_ACCOUNT_DEVICE_ID, deviceId)
        }
    }

    /**
     * The same pattern for the document config, but the ssoid goes into the config's param package
     * during attach, not into each frame.
     */
    private fun isYozoAIDoc(configPackage: ConfigPackage) {
        if(runningConfig.isYozoAIDoc()){
            val ssoid = runningConfig.accountInfo.ssoid
            LogUtil.error(tag, "isYozoAIDoc  ssoid:${ssoid?.length}")
            if(ssoid != null) configPackage.getParamPackage().setParamStr(KEY_ACCOUNT_SSOID_ID, ssoid)
        }
    }

    /**
     * Fills the load track with the time, SDK version and result code, then sends it. With a null
     * param the version becomes the string "null", since toString is called on a nullable Int.
     */
    private fun trackUnitLoadPluginAttach(t: UnitLoadTrack, param: ParamPackage?, code: Int) {
        t.time()
        t.sdkVersion = param?.getParamInt("package::sdk_version").toString()
        t.code = code

        val unitId = param?.getParamStr("package::unit_name")
        LogUtil.debug(tag,
            "trackUnitLoadPluginAttach, caller package: ${t.callPackageName}, unitName: $unitId, code: $code")
        dcsTrackManager.trackUnitLoad(t)
    }

    /**
     * Runs the ssoid injection, then the base attach, then the plugin attach. When both a config
     * and a proxy exist, the plugin's code replaces the base code. For example, base returns an
     * error and the plugin returns 0, so 0 is returned and nothing is tracked. A throw returns
     * kErrorAttachFail without tracking.
     */
    override fun attach(configPackage: ConfigPackage?): Int {
        if(configPackage != null)isYozoAIDoc(configPackage)
        try {
            val packageName: String = configPackage?.paramPackage?.getParamStr("package::package_name") ?: ""
            val loadTrack = UnitLoadTrack(callPackageName = packageName, method = 2)
            var attach = super.attach(configPackage)
            val plugin = configPackage?.let { proxy?.attach(it) }
            LogUtil.debug(tag, "attach $runningConfig super = $attach plugin = $plugin")
            attach = plugin ?: attach
            // Only failures are reported to the track sink; success sends nothing.
            if (attach != ErrorCode.kErrorNone.value()) {
                trackUnitLoadPluginAttach(loadTrack, configPackage?.getParamPackage(), attach)
            }
            return attach
        } catch (e: Throwable) {
            LogUtil.error(tag, "attach plugin err. ${e.message}")
            return ErrorCode.kErrorAttachFail.value()
        }
    }

    /**
     * Runs after every request, on both the success and error paths. The sell-mode and
     * oplus-version params set in processInner stay on the frame.
     */
    fun clear(framePackage: FramePackage){
        framePackage.getParamPackage().removeParamStr(KEY_ACCOUNT_TOKEN)
        framePackage.getParamPackage().removeParamStr(KEY_ACCOUNT_DEVICE_ID)
        framePackage.getParamPackage().removeParamStr(KEY_ACCOUNT_SSOID_ID)
        framePackage.getParamPackage().removeParamStr("ai::key::ota_version")
    }

    /**
     * Base teardown runs while the proxy is still set; after that, the null proxy makes the next
     * processInner attempt a relaunch.
     */
    override fun destroy(closeShMem: Boolean) {
        super.destroy(closeShMem)
        proxy = null
    }

    /**
     * Same order as attach: base detach, then plugin detach, with the plugin's code winning if
     * there is one. A throw is reported and returned as code 1303.
     */
    override fun detach(configUuid: String?): Int {
        try {
            val detach = super.detach(configUuid)
            val plugin = configUuid?.let { proxy?.detach(it) }
            LogUtil.debug(tag, "detach $runningConfig super = $detach plugin = $plugin")
            return plugin ?: detach
        } catch (e: Throwable) {
            val procErrorTrack = ProcErrorTrack().apply {
                unitId = runningConfig.unitId.toLong()
                code = 1303
                errorMsg = e.message ?: ""
            }
            dcsTrackManager.trackProcError(procErrorTrack)
            LogUtil.error(tag, "detach plugin err. ${e.message}")
            return 1303
        }
    }

    /**
     * The trace section covers only the preparation steps. traceOpen records whether the section
     * is still open, so the catch block ends it at most once.
     */
    override fun processInner(framePackage: FramePackage): ProcessResult {
        var traceOpen = false
        try {
            Trace.beginSection("plugin_processInner")
            traceOpen = true
            isArticleSummary(framePackage)
            // Relaunch asks the callback for a fresh unit with the same task config and copies its
            // fields in. If that gives no PluginUnit, nothing changes and a null proxy falls
            // through to the not-usable result below.
            if (proxy == null || isIdle) {
                (callback?.createUnit(taskConfig)?.first as? PluginUnit)?.let { set(it) }
                LogUtil.debug(tag, "processInner relaunch state = $state")
            }
            framePackage.paramPackage?.setParam("ai::key::sell_mode", AppStatusOwner.isSellMode())
            framePackage.paramPackage?.setParamStr("ai::key::ota_version",SystemPropertiesCompat.getOtaVersion())
            framePackage.paramPackage?.setParam("ai::key::oplus_version", ApiVersionUtils.oplusVersion)
            // Ended before the plugin call, so plugin time is outside the section; from here on,
            // the catch block must not end it again.
            Trace.endSection()
            traceOpen = false
            val plugin = proxy?.process(framePackage)
            // A missing proxy does not throw; it returns kErrorPluginNotUsable and still goes
            // through clearing and detail lookup.
            val ret = plugin ?: let {
                LogUtil.error(tag, "processInner $runningConfig failed for proxy = null")
                ErrorCode.kErrorPluginNotUsable.value()
            }
            // 请求结束，清理注入的参数
            clear(framePackage)
            // A message the plugin leaves under the custom error key becomes the result's detail,
            // whatever the code is.
            return ProcessResult(
                ret
            ).apply { detail = framePackage.getParamStr("ai::key::custom_plugin_error_msg") }
        } catch (e: Throwable) {
            if (traceOpen) Trace.endSection()
            // 全错误码埋点
            val procErrorTrack = ProcErrorTrack().apply {
                unitId = runningConfig.unitId.toLong()
                // Any throwable above, including one from the plugin, maps to 1301.
                code = 1301
                errorMsg = e.message ?: ""
            }
            LogUtil.info(tag, "processInner: ProcErrorTrack(unitId=${procErrorTrack.unitId}, code=${procErrorTrack.code})")
            dcsTrackManager.trackProcError(procErrorTrack)
            LogUtil.error(tag, "processInner failed. ${e.message}")
            // Cleared on the error path too, so injected account values do not stay on the frame
            // after a failure.
            clear(framePackage)
            return ProcessResult(1301)
        }
    }

    /**
     * Copies proxy, config, callback and state from another unit, so this object, which callers
     * still hold, takes over the relaunched unit's setup.
     */
    fun set(rensaLia: PluginUnit) {
        proxy = rensaLia.proxy
        taskConfig = rensaLia.taskConfig
        callback = rensaLia.callback
        state = rensaLia.state
    }

    /**
     * Swaps only the proxy and config; callback and state stay unchanged.
     */
    fun set(p: IAIPlugin, taskConfig: OapTaskConfig) {
        proxy = p
        this.taskConfig = taskConfig
    }
}
