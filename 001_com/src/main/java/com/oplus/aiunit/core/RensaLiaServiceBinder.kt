/*
 * Serves as the binder endpoint for clients of this service. Each call identifies the caller by
 * its Binder pid and uid plus a package name checked against that uid, and registers the caller
 * with ClientManager. Inference and lifecycle calls then go to a lazily created
 * RensaLiaServiceProxy. authorize combines the global auth switch, the requested auth style and
 * the caller's permission into a result, and reports it to ClientManager and to tracking. All
 * collaborators come from the default Koin context through getKoin. dump reads a lowercase tag
 * argument and routes it to the matching manager; the debug tag reads a second tag, which a
 * registered listener may handle instead of the built-in cases.
 */
package com.oplus.aiunit.core

import android.content.Context
import android.os.Trace
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.utils.AuthUtil
import com.oplus.rensalia.dump.DebugTag
import com.oplus.rensalia.dump.DumpTags
import com.oplus.aiunit.schedule.client.AIClient
import com.oplus.aiunit.schedule.client.AuthInfo
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.rensalia.third.dcs.data.AutoUpdateSwitchTrack
import com.oplus.rensalia.third.dcs.data.BgAppLaunchTrack
import com.oplus.rensalia.third.dcs.data.FwInitTrack
import app.dump.DumpSource
import app.report.DumpHandler
import app.unit.schedule.IUnitManager
import download.UnitScheduler
import tracking.TrackDataSink
import dump.registry.DumpRegistry
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.mp.KoinPlatformTools

@Suppress("TooManyFunctions")
internal class RensaLiaServiceBinder : IService.Stub(), KoinComponent {
    /**
     * Built on first use, so no proxy exists until the first forwarded call arrives.
     */
    private val serviceProxy: RensaLiaServiceProxy by lazy {
        RensaLiaServiceProxy()
    }
    /**
     * Each injected field is resolved on first access from the container returned by getKoin, so
     * Koin must be running before any binder call reads one.
     */
    private val clientManager: ClientManager by inject()
    private val context: Context by inject()
    private val aiRuntimeManager: AIRuntimeManager by inject()
    private val unitConfigManager: IUnitConfigManager by inject()
    private val unitManager: IUnitManager by inject()
    private val downloadManager: UnitScheduler by inject()
    private val dcsTrackManager: TrackDataSink by inject()
    private val statsDumpManager: DumpHandler by inject()
    private val frameworkManager: DumpSource by inject()

    companion object {
        private const val TAG = "RensaLiaServiceBinder"
        // Only callers whose uid resolves to one of these two names can mark a client as
        // authorized through onSystemNotify.
        private const val OCS_PACKAGE_1 = "com.oplus.ocs"
        private const val OCS_PACKAGE_2 = "com.coloros.ocs.opencapabilityservice"

        // Compares against the lowercased enum name without lowercasing the input, so
        // "worker_config" matches WORKER_CONFIG but "WORKER_CONFIG" does not.
        fun isDumpTagSupported(tag: String): Boolean {
            return DumpTags.entries.any {
                it.name.lowercase() == tag
            }
        }

        fun getSupportedDumpTags(): List<String> {
            return DumpTags.entries.map {
                it.name.lowercase()
            }
        }

        // Same list as getSupportedDumpTags with DEBUG left out, in enum declaration order.
        fun getDefaultDumpTag(): List<String> {
            return DumpTags.entries.filter {
                it != DumpTags.DEBUG
            }.map {
                it.name.lowercase()
            }
        }
    }

    /**
     * Every forwarded request passes through here, so registerClient runs once per call. Pid and
     * uid are read from the current Binder transaction, so this must run on the binder thread that
     * received the call. A name that cannot be resolved becomes "unknown".
     */
    private fun acquireClient(paramPackage: ParamPackage?): AIClient {
        val pid = getCallingPid()
        val uid = getCallingUid()
        val callingPackage = resolveCallingPackage(
            paramPackage?.getParamStr("package::package_name"),
            uid
        ) ?: "unknown"
        return clientManager.registerClient(pid, uid, callingPackage, paramPackage)
    }

    /**
     * A requested name is kept only when it is non-empty and listed for the calling uid. For
     * example, "com.a" asked for by a uid that owns only "com.b" falls back to getNameForUid. A
     * null request falls back the same way.
     */
    private fun resolveCallingPackage(requested: String?, uid: Int): String? {
        val packageManager = context.packageManager
        val uidPackages = packageManager.getPackagesForUid(uid)
        return requested?.takeIf { it.isNotEmpty() && uidPackages?.contains(it) == true }
            ?: packageManager.getNameForUid(uid)
    }

    override fun init(detects: List<String>) {}

    override fun attach(configPackage: ConfigPackage?): Int {
        return ErrorCode.kErrorNone.value()
    }

    override fun detach(configUuid: String?): Int {
        return ErrorCode.kErrorNone.value()
    }

    override fun acquire(paramPackage: ParamPackage?): Int {
        return ErrorCode.kErrorNone.value()
    }

    @Deprecated("no longer use")
    override fun access(paramPackage: ParamPackage?): Int {
        if (paramPackage == null) {
            return ErrorCode.kErrorInvalidParam.value()
        }
        // Checks run in order: null package, then sdk version, then unit support. An sdk_version
        // of 99 returns the unsupported code before the unit is looked up.
        val sdkVersion = paramPackage.getParamInt("package::sdk_version")
        val unitName = paramPackage.getParamStr("package::unit_name")
        LogUtil.info(TAG, "access $unitName")
        if (sdkVersion < 100) {
            return ErrorCode.kErrorSdkVersionNotSupported.value()
        }
        // check unit supported
        if (!unitConfigManager.isUnitSupported(unitName!!)) {
            return ErrorCode.kErrorRouteNotFound.value()
        }
        return ErrorCode.kErrorNone.value()
    }

    /**
     * If start_time parses but cost_time does not, the start time is kept and the cost becomes 0.
     * For example, "1000" and "x" give startTime 1000 and costTime 0. Each call records both an
     * FwInitTrack and a BgAppLaunchTrack.
     */
    private fun trackFWInit(param: ParamPackage, code: Int, errorMsg: String = "") {
        val pkgName = param.getParamStr("package::package_name")
        val sdkVersion = param.getParamInt("package::sdk_version").toString()
        var startTime = 0L
        val costTime: Long = try {
            startTime = param.getParamStr("package::start_time").toLong()
            param.getParamStr("package::cost_time").toLong()
        } catch (e: java.lang.NumberFormatException) {
            LogUtil.warn(TAG, "init time is invalid, ${e.message}")
            0L
        }
        LogUtil.debug(TAG, "stockAlgorithm-track FWInit $this")
        dcsTrackManager.onTrack(FwInitTrack(sdkVersion, pkgName.orEmpty(), startTime, costTime, code, errorMsg))
        dcsTrackManager.onTrack(BgAppLaunchTrack())
    }

    override fun authorize(paramPackage: ParamPackage): Int {
        Trace.beginSection("Main_authorize")
        val rensaLiaOcsSwitch = AppStatusOwner.isAuthEnabled()
        val style = paramPackage.getParamStr("package::auth_style")
        // Only the exact string "0" counts as this style; null or any other value does not.
        val style0 = style == "0"
        val uid = getCallingUid()
        val packageName = resolveCallingPackage(
            paramPackage.getParamStr("package::package_name"),
            uid
        ) ?: ""
        // When no verified name exists and the uid has no name, the call is rejected before any
        // client is registered, but the failure is still tracked.
        if (packageName.isEmpty()) {
            val errorCode = ErrorCode.kErrorAuthorizeFail
            trackFWInit(paramPackage, errorCode.value(), "packageName is empty")
            LogUtil.warn(TAG, "authorize failed: packageName is empty")
            Trace.endSection()
            return errorCode.value()
        }
        val pid = getCallingPid()
        val permission = AuthUtil.checkCallingAuthenticatePermission(context)
        // Authorization fails only when the switch is on, the style is "0" and the caller lacks
        // the permission. Switching the auth off, or using any other style, always authorizes.
        val authResult = !(rensaLiaOcsSwitch && style0 && !permission)
        LogUtil.debug(
            TAG,
            "authorize $packageName. " +
                "switch: $rensaLiaOcsSwitch, style: $style, result: $authResult"
        )
        // With the switch on and a style other than "0", no AuthInfo is sent from here.
        if (!rensaLiaOcsSwitch || style0) {
            clientManager.onAuthed(AuthInfo(packageName, uid, "0", authResult))
        }
        // Written before registerClient so that the registered client's param package carries the
        // switch value.
        paramPackage.setParam("package::rensalia_ocs_switch", rensaLiaOcsSwitch)
        val sdkVersion = paramPackage.getParamInt("package::sdk_version")
        clientManager.registerClient(pid, uid, packageName, paramPackage)
        // An auth failure takes precedence over the version check. Switch on, style "0", no
        // permission and sdk 120 gives the authorize failure; an authorized caller with sdk 99
        // gets the unsupported code.
        val resultCode = if (!authResult) {
            ErrorCode.kErrorAuthorizeFail.value()
        } else if (sdkVersion >= 100) {
            ErrorCode.kErrorNone.value()
        } else {
            ErrorCode.kErrorSdkVersionNotSupported.value()
        }
        val errorMsg = if (resultCode != ErrorCode.kErrorNone.value()) {
            if (!authResult) {
                "authFail:switch=$rensaLiaOcsSwitch,inner=$style0,permission=$permission"
            } else {
                "sdk not support"
            }
        } else {
            ""
        }
        trackFWInit(paramPackage, resultCode, errorMsg)
        // The auto-download switch state is recorded only for successful authorizations.
        if (resultCode == ErrorCode.kErrorNone.value()) {
            dcsTrackManager.onTrack(
                AutoUpdateSwitchTrack(SwitchCompat.isAutoDownloadEnabled(context))
            )
        }
        Trace.endSection()
        LogUtil.info(TAG, "authorize resultCode: $resultCode, errorMsg: $errorMsg")
        return resultCode
    }

    override fun infer(framePackage: FramePackage?) {
        Trace.beginSection("Main_infer")
        // A null frame is ignored without touching the client or proxy.
        framePackage?.let {
            try {
                val client = acquireClient(framePackage.paramPackage)
                serviceProxy.handleInfer(it, client)
            } catch (e: Throwable) {
                // Ends the trace section before rethrowing so it is not left open; the normal path
                // ends it after the block.
                Trace.endSection()
                throw e
            }
        }
        Trace.endSection()
    }

    override fun drive(paramPackage: ParamPackage?): IUnit? {
        // A null package returns null without reaching the proxy.
        return paramPackage?.let { serviceProxy.handleDrive(it) }
    }

    override fun isActive(paramPackage: ParamPackage?): Boolean {
        // A null package, or a null answer from the proxy, yields false.
        return paramPackage?.let { serviceProxy.checkIsActive(it) } ?: false
    }

    override fun prepare(paramPackage: ParamPackage?) {
        paramPackage?.let {
            val client = acquireClient(it)
            serviceProxy.handlePrepare(it, client)
        }
    }

    override fun process(framePackage: FramePackage?): Int {
        if (framePackage != null) {
            Trace.beginSection("Main_process")
            // The finally block closes the trace section on both a normal return and an exception.
            // A null frame returns kErrorInvalidParam without opening a section.
            return try {
                val client = acquireClient(framePackage.paramPackage)
                val result = serviceProxy.handleProcess(framePackage, client)
                result
            } finally {
                Trace.endSection()
            }
        } else {
            return ErrorCode.kErrorInvalidParam.value()
        }
    }

    override fun release(paramPackage: ParamPackage?) {
        paramPackage?.let {
            val client = acquireClient(it)
            serviceProxy.handleRelease(it, client)
        }
    }

    /**
     * The caller is identified by the Binder calling uid, not by the pid and uid arguments. Those
     * arguments, with pkgName, describe the client being authorized with style "1".
     */
    override fun onSystemNotify(pid: Int, uid: Int, pkgName: String, authCode32Bits: ByteArray?) {
        (context.packageManager.getNameForUid(getCallingUid())).also {
            LogUtil.debug(
                TAG,
                "onSystemNotify caller $it. [pid : $pid, uid : $uid, pkgName : $pkgName]"
            )
            if (OCS_PACKAGE_1 == it || OCS_PACKAGE_2 == it) {
                clientManager.onAuthed(AuthInfo(pkgName, uid, "1", true))
            }
        }
    }

    /**
     * The first argument is uppercased before enum lookup, so "worker_config" resolves to
     * WORKER_CONFIG. A missing argument returns null silently. An unknown name makes enumValueOf
     * throw; this is caught, a message is printed and null is returned.
     */
    private inline fun <reified T: Enum<T>> parseTag(writer: IndentingPrintWriter, args: Array<out String>?): T? {
        val tag = args?.getOrNull(0) ?: return null
        return runCatching { enumValueOf<T>(tag.uppercase()) }.getOrElse {
            writer.println("ParseTag, Failed to dump RensaLiaServiceBinder for unknown tag: $tag")
            null
        }
    }

    /**
     * Configuration, metrics and debug handlers receive the arguments after the tag. For example,
     * ["configuration", "x"] passes ["x"]. An unrecognised tag reaches the else branch as null, so
     * two lines are printed: the one from parseTag and this one.
     */
    fun dump(indentingPrintWriter: IndentingPrintWriter, args: Array<out String>?) {
        if (args == null) {
            indentingPrintWriter.println("Args is null, abort")
            return
        }
        val tag = parseTag<DumpTags>(indentingPrintWriter, args)
        LogUtil.debug(TAG, "dump args:${args.toList()} dumpTag:$tag")
        when (tag) {
            DumpTags.WORKER -> {
                dumpAllWorker(indentingPrintWriter)
            }
            DumpTags.WORKER_CONFIG -> {
                aiRuntimeManager.dumpInfo(tag, indentingPrintWriter)
            }
            DumpTags.CONFIGURATION -> {
                unitConfigManager.dumpInfo(tag, indentingPrintWriter, args.drop(1).toTypedArray())
            }
            DumpTags.METRICS -> {
                statsDumpManager.dumpInfo(tag, indentingPrintWriter, args.drop(1).toTypedArray())
            }
            DumpTags.DEBUG -> {
                runDebugDmd(indentingPrintWriter, args.drop(1).toTypedArray())
            }
            else -> {
                indentingPrintWriter.println("Failed to dump RensaLiaServiceBinder for unknown dump tag: $tag")
            }
        }
    }

    /**
     * Reads a second-level tag from the arguments after "debug". For example, "debug
     * set_wlan_auto_download_status 1" yields the tag SET_WLAN_AUTO_DOWNLOAD_STATUS and rest
     * ["1"].
     */
    private fun runDebugDmd(writer: IndentingPrintWriter, args: Array<out String>) {
        val tag = parseTag<DebugTag>(writer, args) ?: return
        val rest = args.drop(1).toTypedArray()

        // a listener registered for the debug tag takes precedence over the built-in handling
        val listener =
            DumpRegistry.subRegistryFor(DumpTags.DEBUG).listeners[tag]
        if (listener != null) {
            listener.dump(writer, rest)
            return
        }

        when (tag) {
            DebugTag.SET_WLAN_AUTO_DOWNLOAD_STATUS -> {
                // Any exception while writing the switch is printed to the dump output rather than
                // thrown back to the dump caller.
                runCatching {
                    writer.println("WlanAutoDownloadStatus:")
                    writer.println("=== WlanAutoDownloadStatus Dump Information ===\n")
                    // Exactly one argument equal to "0" or "1" is accepted; anything else prints
                    // usage and leaves the switch unchanged.
                    if (rest.size == 1 && (rest[0] == "0" || rest[0] == "1")) {
                        when (rest[0]) {
                            "0" -> {
                                SwitchCompat.setSwitch(BaseApplication.getApplication(), false)
                                writer.println("set wlan auto download status close successfully.\n")
                            }
                            "1" -> {
                                SwitchCompat.setSwitch(BaseApplication.getApplication(), true)
                                writer.println("set wlan auto download status open successfully.\n")
                            }
                        }
                    } else {
                        writer.println("Warning!!! \n")
                        writer.println("You can execute the command like this: \n")
                        writer.println("If close: \n")
                        writer.println("adb shell dumpsys activity service RensaLiaService " +
                            "set_wlan_auto_download_status 0\n")
                        writer.println("If open: \n")
                        writer.println("adb shell dumpsys activity service RensaLiaService " +
                            "set_wlan_auto_download_status 1\n")
                    }
                    writer.println("=== End of Dump Information ===")
                }.onFailure { exception ->
                    writer.println("Dump Failed: exception:$exception")
                }
            }
            // Both download tags go to the same manager, which receives the tag so it can tell
            // them apart.
            DebugTag.RESET_JOB_DELAY -> {
                downloadManager.dumpInfo(tag, writer, rest)
            }
            DebugTag.FORCE_SET_AUTO_DOWNLOAD -> {
                downloadManager.dumpInfo(tag, writer, rest)
            }
            DebugTag.CHANGE_AIBOOST_PARAS -> {
                frameworkManager.dumpInfo(tag, writer, rest)
            }
            DebugTag.DOWNLOAD_TEST -> {
                unitConfigManager.dumpInfo(tag, writer, rest)
            }
            else -> {
                writer.println("Failed to dump RensaLiaServiceBinder for unknown debug tag: $tag")
            }
        }
    }

    /**
     * Both worker dumps print under one indented heading, and the indent is restored afterwards
     * for later output.
     */
    private fun dumpAllWorker(writer: IndentingPrintWriter) {
        writer.println("Workers:")
        writer.increaseIndent()
        val tag = DumpTags.WORKER
        aiRuntimeManager.dumpInfo(tag, writer)
        unitManager.dumpInfo(tag, writer)
        writer.decreaseIndent()
    }

    override fun getKoin(): Koin {
        // Uses the global default Koin context, so every injected field above comes from that
        // single application-wide container.
        return KoinPlatformTools.defaultContext().get()
    }
}
