/*
 * Serves as a content provider that lets other apps ask whether AI units and detects are supported
 * and available, and read or change related settings. Requests come in two ways. call() records
 * the caller in packageTracker, runs a permission or authorization check, then routes by method
 * name to checkUnitSupported, handleCommonCall or querySettings. query() authorizes the caller
 * from its manifest meta-data, then routes by URI pattern to one of two cursor builders. Answers
 * come mostly from the injected configManager, pluginManager and AIDelegate processors, and failed
 * or unavailable lookups are reported to reporter as UnitCheckTrack records. onCreate must run
 * first, because it builds uriMatcher and sets startTime.
 */
package com.oplus.aiunit

import app.account.AccountService
import android.content.ContentValues
import android.content.UriMatcher
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.aiunit.base.component.BaseContentProvider
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.UnitTool
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.aiunit.core.data.UnitState
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.utils.AuthUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.aiunit.schedule.TaskStatusListener
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.third.dcs.data.UnitCheckTrack
import com.oplus.aiunit.toolkits.IAICallback
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.java.KoinJavaComponent
import app.unit.schedule.IUnitManager
import dratelin.event.UpdateEvent
import tracking.RunningConfigListener
import tracking.TrackDataSink

/**
 * Rensalia provider
 *
 * 用于给外部App查询是否支持AIUnit能力
 *
 * @property uriMatcher 	router matcher
 * @property startTime 	provider creation time
 * @property pluginManager 	plugin manager
 * @property drateLin 	system dispatcher
 * @property configManager 	config manager
 * @property reporter 	tracker manager
 * @property appInitializer app init
 */
class RensaLiaProvider : BaseContentProvider(), KoinComponent {
    /**
     * Built in onCreate and read by query. It maps the same two path patterns under both
     * authorities to QUERY_ONE_UNIT or QUERY_DETECT_INFO. Any use before onCreate throws, because
     * the property is lateinit.
     */
    private lateinit var uriMatcher: UriMatcher

    /**
     * Wall-clock milliseconds taken in onCreate; it stays 0 until then.
     * request_configuration_update measures against it to hold its event until 10 seconds after
     * creation.
     */
    private var startTime = 0L

    /**
     * Answers the installed-plugin version and info requests, looked up either by unit id or by
     * unit name.
     */
    private val pluginManager : IUnitManager by inject()

    /**
     * Receives UpdateEvent objects. They are dispatched at once, after a delay, or as a pending
     * batch, depending on the branch that sends them.
     */
    private val drateLin : EventScheduler by inject()

    /**
     * Public. It is the main source for support checks, availability, detect info, scene data,
     * user preferences and the config update time.
     */
    val configManager : IUnitConfigManager by inject()

    /**
     * Receives UnitCheckTrack records. Most are sent only when a lookup fails or reports a detect
     * as unavailable; queryDetectInfoCursor reports one on every call.
     */
    private val reporter : TrackDataSink by inject()

    /**
     * Told the calling package on every call() and query() through onConfigStale. It is called
     * before any authorization check, so rejected callers are recorded too.
     */
    private val packageTracker : RunningConfigListener by inject()

    /**
     * Makes the final per-uid and per-package decision in checkAuthorized, for callers that are
     * not using auth style "0".
     */
    private val scheduleManager: TaskStatusListener by inject()

    /**
     * Resolved through the Java Koin API as a Lazy of a nullable type. onCreate calls init only
     * when an instance was resolved.
     */
    private val appInitializer: Lazy<AccountService?> = KoinJavaComponent.inject(AccountService::class.java)

    /**
     * Takes the start time, initializes the account service with the application, and registers
     * the routes. Each "*" matches one path segment, which query later reads back as
     * lastPathSegment. Returning true reports that the provider loaded.
     */
    override fun onCreate(): Boolean {
        LogUtil.debug(TAG, "onCreate")
        startTime = System.currentTimeMillis()
        appInitializer.value?.init(BaseApplication.getApplication())
        uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
        uriMatcher.addURI(AUTHORITY_ACOA, "query/unit/*", QUERY_ONE_UNIT)
        uriMatcher.addURI(AUTHORITY_ACOCR, "query/unit/*", QUERY_ONE_UNIT)
        uriMatcher.addURI(AUTHORITY_ACOA, "query/detect_info/*", QUERY_DETECT_INFO)
        uriMatcher.addURI(AUTHORITY_ACOCR, "query/detect_info/*", QUERY_DETECT_INFO)
        return true
    }

    /**
     * Handles ContentResolver.call. The settings-switch method is checked before general
     * authorization, so it relies on its own permission check instead. Any Throwable, including
     * the SecurityException thrown by enforcePermission, is logged and falls through to
     * super.call. Method names other than the ones listed return a null bundle without reaching
     * super.call.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "call status = ${AppStatusOwner.toDebugString()}")
        }
        try {
            // The package named in extras wins over the binder's calling package. It can still be
            // null when extras lack the key and the framework reports no caller.
            val packageName = extras?.getString("package::package_name", null)
                ?: getCallingPackage()

            // 记录调用，标记配置过期
            packageTracker.onConfigStale(packageName)

            //未授权统一不接受调用
            if ("query_ai_setting_switch_status" == method) {
                //需要OPLUS权限
                getAppContext().enforcePermission(
                    "oplus.permission.OPLUS_COMPONENT_SAFE",
                    Binder.getCallingPid(),
                    Binder.getCallingUid(),
                    "Illegal caller, AI Permission is required"
                )
                // 基座页面，需要安全权限
                return querySettings(extras ?: Bundle())
            }

            // Authorization runs before the null-extras check, so checkAuthorized must cope with
            // null extras. A failure returns a bundle holding only kErrorAuthorizeFail.
            if (!checkAuthorized(
                    extras,
                    extras?.getString("package::auth_style")
                )
            ) {
                LogUtil.warn(TAG, "call: authorize failed!")
                // 没有权限，不能继续调用。
                return Bundle().apply {
                    putInt(
                        "package::error_code",
                        ErrorCode.kErrorAuthorizeFail.value()
                    )
                }
            }
            // Reached only by authorized callers. After this point extras is non-null for both
            // routed methods.
            if (extras == null) {
                LogUtil.warn(TAG, "call: invalid extras!")
                return Bundle().apply {
                    putInt(
                        "package::error_code",
                        ErrorCode.kErrorInvalidParam.value()
                    )
                }
            }
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "call extras = $extras")
            }

            var bundleResult: Bundle? = null
            // Only "check_unit_supported" and "common_call" are routed. Any other name leaves
            // bundleResult null, and that null is returned.
            when (method) {
                "check_unit_supported" -> {
                    bundleResult = checkUnitSupported(extras)
                }

                "common_call" -> {
                    bundleResult = handleCommonCall(extras)
                }
            }
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "call: bundle result = $bundleResult")
            }
            return bundleResult
        } catch (throwable: Throwable) {
            LogUtil.errorWithThrowable(TAG, "call exception", throwable)
        }
        return super.call(method, arg, extras)
    }

    /**
     * Resolves the package from the extras key, then the uid's package name, then the calling
     * package, and finally "". When auth is globally disabled, it returns true before any other
     * check. Auth style "0" relies only on the system permission check. Any other style needs a
     * non-empty package and scheduleManager approval. Example: null extras, style "1", an
     * unresolvable uid and no calling package give pkg "", so the result is false and onStatus is
     * never called.
     */
    private fun checkAuthorized(
        extras: Bundle?,
        authStyle: String?
    ): Boolean {
        var pkg = extras?.getString("package::package_name").orEmpty()
        if (pkg.isEmpty()) {
            pkg = getAppContext().packageManager.getNameForUid(Binder.getCallingUid()) ?: getCallingPackage() ?: ""
        }
        if (!AppStatusOwner.isAuthEnabled()) {
            return true
        }
        // 若是安全外调，使用系统权限检测
        if (authStyle == "0") {
            return AuthUtil.checkCallingAuthenticatePermission(getAppContext())
        }
        return pkg.isNotEmpty() &&
                scheduleManager.onStatus(Binder.getCallingUid(), pkg)
    }

    /**
     * Used by query(), which has no extras. The auth style comes from the caller's own manifest
     * meta-data, and missing meta-data becomes "", which takes the scheduleManager path. There is
     * no calling package, it returns false. If getApplicationInfo cannot find the package, it
     * throws NameNotFoundException, which query's catch turns into a null cursor.
     */
    private fun authorizeCallingPackage(): Boolean {
        val callingPackage = getCallingPackage() ?: return false
        val applicationInfo = getAppContext().packageManager
            .getApplicationInfo(callingPackage, PackageManager.GET_META_DATA)
        val authStyle = applicationInfo.metaData?.get("com.oplus.aiunit.auth_style")?.toString() ?: ""
        LogUtil.verbose(TAG, "authorizeByRemote $callingPackage, $authStyle")
        return checkAuthorized(null, authStyle)
    }

    /**
     * Writes are not supported. It reports 0 rows changed for every URI.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * Returns null for every URI; the match result is not used.
     */
    override fun getType(uri: Uri): String? {
        uriMatcher.match(uri)
        return null
    }

    /**
     * Inserts nothing and returns null for every URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }


    /**
     * Deletes nothing and reports 0 rows for every URI.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    /**
     * Checks authorization first, then records the caller, then reads the last path segment as the
     * detect name and picks a builder by route. It returns null for a failed authorization, a URI
     * with no segments, an unmatched route, or any thrown error. Example: path
     * "query/detect_info/X" under either authority runs queryDetectInfoCursor("X").
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "query status = ${AppStatusOwner.toDebugString()}")
        }
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", LogUtil.sanitize("query uri = $uri $selection ${selectionArgs.contentToString()}"))
        }
        try {
            if (!authorizeCallingPackage()) {
                LogUtil.error(TAG, "query authorize failed!")
                return null
            }

            // 记录调用，标记配置过期
            packageTracker.onConfigStale(getCallingPackage())

            // The last path segment is the detect name
            val detect = uri.lastPathSegment
            LogUtil.debug(TAG, "query detect. $detect by ${getCallingPackage()}")
            // lastPathSegment is null only when the URI has no path segments. It is checked before
            // matching, so the builders always get a non-null name.
            if (detect == null) {
                return null
            }
            return when (uriMatcher.match(uri)) {
                QUERY_ONE_UNIT -> {
                    @Suppress("DEPRECATION")
                    queryOneUnitCursor(detect)
                }
                QUERY_DETECT_INFO -> {
                    @Suppress("DEPRECATION")
                    queryDetectInfoCursor(detect)
                }
                else -> null
            }
        } catch (e: Throwable) {
            LogUtil.error(TAG, "query $uri by ${getCallingPackage()} err. ${e.message}")
        }
        return null
    }

    /**
     * Builds at most one row: unitName, unitId, and enabled as 1 or 0. configManager returns a
     * triple of the unit (nullable), an enabled flag, and an ErrorCode. A null triple is tracked
     * as kErrorRouteNotFound and returns null. A disabled unit is tracked with its error code but
     * still produces a row with enabled 0. A null unit returns null even when it is enabled.
     */
    @Deprecated("no use by sdk=131", ReplaceWith("getDetectData"))
    private fun queryOneUnitCursor(detect: String): MatrixCursor? {
        val matrixCursor = MatrixCursor(
            arrayOf(
                UNIT_NAME,
                UNIT_ID, ENABLED)
        )

        // The record is filled here but sent to reporter only on the null-triple and disabled
        // paths; a successful lookup is never reported.
        val unitCheckTrack = with(UnitCheckTrack()) {
            oapApi = detect
            method = "qou"

            LogUtil.info(TAG, "queryOneUnit: UnitCheck(oapApi=$oapApi, method=$method)")
            this
        }

        val triple = configManager.getSupportOrAvailable(
            detect,
            QueryFilter(getCallingPackage()),
            false
        )
        LogUtil.debug(TAG, "queryOneUnit for detect = $detect. info = $triple")
        triple ?: run {
            unitCheckTrack.time()
            unitCheckTrack.code = ErrorCode.kErrorRouteNotFound.value()
            reporter.trackUnitCheck(unitCheckTrack)
            LogUtil.error(TAG, "query triple is null")
            return null
        }
        val unit = triple.first
        val enable = triple.second
        val errorCode = triple.third.value()
        if (!enable) {
            unitCheckTrack.time()
            // When unit is null, unitId falls back to 0, and calling toString on the null version
            // gives the text "null".
            unitCheckTrack.unitId = unit?.unitId?.toLong() ?: 0L
            unitCheckTrack.unitVersion = unit?.unitVersion.toString()
            unitCheckTrack.code = errorCode
            reporter.trackUnitCheck(unitCheckTrack)
            LogUtil.warn(TAG, "checkIsActive: oap not available = $detect, errorCode = $errorCode")
        }
        unit?.let {
            // triple.second is the same flag as enable, written as 1 or 0 into the "enabled"
            // column.
            matrixCursor.newRow().add(it.unitName).add(it.unitId).add(if (triple.second) 1 else 0)
        } ?: run {
            return null
        }

        return matrixCursor
    }

    /**
     * Adds one row per simple unit info, in column order id, name, state, available,
     * unsupportedBySelf, with both flags written as 1 or 0. A null result from querySimpleUnitInfo
     * leaves the cursor empty instead of returning null. The tracking record is sent on every
     * call, with no error code set.
     */
    @Deprecated("no use by sdk=131", ReplaceWith("getDetectData"))
    private fun queryDetectInfoCursor(detect: String): MatrixCursor {
        // detect_info
        val matrixCursor = MatrixCursor(
            arrayOf(
                UNIT_ID,
                UNIT_NAME, UNIT_STATE,
                UNIT_AVAILABLE_FROM_SERVER,
                UNIT_UNSUPPORTED_BY_SELF_FROM_SERVER
            )
        )

        val unitCheckTrack = with(UnitCheckTrack()) {
            oapApi = detect
            method = "qid"

            LogUtil.info(TAG, "queryDetectInfo: UnitCheck(oapApi=$oapApi, method=$method)")
            this
        }

        configManager.querySimpleUnitInfo(
            detect,
            QueryFilter(getCallingPackage())
        )?.forEach {
            matrixCursor.newRow().add(it.id).add(it.name).add(it.state)
                .add(if (it.isAvailable) 1 else 0)
                .add(if (it.isUnsupportedBySelf) 1 else 0)
        }

        unitCheckTrack.time()
        reporter.trackUnitCheck(unitCheckTrack)

        LogUtil.info(TAG, "queryDetectInfo: detectName=$detect")
        return matrixCursor
    }

    /**
     * Returns a bundle with only the "package::unit_supported" boolean. A missing or empty unit
     * name gives false without asking configManager. Otherwise the result is the sdk check AND the
     * detect check, and the detect check runs even when the sdk check has already failed.
     */
    private fun checkUnitSupported(extras: Bundle): Bundle? {
        val bundle = Bundle()
        val sdk = QueryFilter.getSdkVersionCompat(extras)
        val unitName = extras.getString("package::unit_name", "")

        LogUtil.info(TAG, "check support ${unitName}")
        if (unitName.isNullOrEmpty()) {
            LogUtil.error(TAG, "call check_unit_supported invalid params.")
            bundle.putBoolean("package::unit_supported", false)
            return bundle
        }
        // 不带sdk的调用
        val sdkSupported = if (sdk > 0) sdk >= 100 else true
        val detectSupported = configManager.isDetectSupported(unitName,
            QueryFilter(appName = getCallingPackage(), sdkVersion = sdk)
        )
        bundle.putBoolean("package::unit_supported", sdkSupported && detectSupported)
        LogUtil.info(TAG, "call support. [sdk: $sdkSupported, $unitName: $detectSupported]")
        return bundle
    }

    /**
     * Dispatches on "ai::key::method_call". Each branch returns its own bundle. A null or unknown
     * method name falls to the final kErrorProtocol reply.
     */
    private fun handleCommonCall(extras: Bundle): Bundle? {
        val bundle: Bundle
        val methodCall = extras.getString("ai::key::method_call")
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-$TAG", "commonCall: method = $methodCall")
        }
        when (methodCall) {
            "ai::value::get_auto_download_status" -> {  // 获取自动下载开关状态
                // The switch state is sent as an int, 1 or 0, not as a boolean.
                val status = if (SwitchCompat.isAutoDownloadEnabled(getAppContext())) 1 else 0
                LogUtil.info(TAG, "processGetAutoDownloadStatus:status=$status")
                bundle = Bundle()
                bundle.putInt("ai::key::auto_download_status", status)
                return bundle
            }

            "ai::value::get_unit_info" -> { // getUnitInfo 查询指定单元信息
                // -1 is the "key absent" marker. Both a missing id and an id with no config return
                // an empty bundle with no error code.
                val unitId = extras.getInt("package::unit_id", -1)
                if (unitId == -1) {
                    LogUtil.warn(TAG, "processGetUnitInfo: unitId error")
                    return Bundle()
                }

                val unitConfig = configManager.queryUnitConfigById(unitId) ?: let {
                    LogUtil.warn(TAG, "processGetUnitInfo: unitId $unitId not matched unitConfig")
                    return Bundle()
                }

                bundle = Bundle()
                bundle.putLong("publishVersion", unitConfig.publishVersion)
                bundle.putLong("unitVersion", unitConfig.unitVersion)
                return bundle
            }

            "ai::value::get_detect_data_list" -> {
                // The package from extras takes priority over the binder caller. It becomes both
                // the filter's appName and the tracked caller, with "unknown" used in the record
                // when both are null.
                var packageName = extras.getString("package::package_name", null)
                if (packageName == null) {
                    packageName = getCallingPackage()
                }
                val enableStateList = ArrayList<Bundle>()
                // A missing name list returns an empty list. Each name gets its own record and its
                // own filter built from the same extras. Every result bundle is added in input
                // order, whether or not it is available.
                extras.getStringArrayList("package::detect_name_list")?.let {
                    it.forEach { detectName ->
                        val unitCheckTrack = with(UnitCheckTrack()) {
                            oapApi = detectName
                            callPackageName = packageName ?: "unknown"
                            method = "gddl"

                            LogUtil.info(
                                TAG,
                                "processGetDetectDataList: UnitCheck(oapApi=$oapApi, callPackageName=$callPackageName, method=$method)"
                            )
                            this
                        }

                        val queryFilter = QueryFilter.buildWithExtras(extras).apply {
                            appName = packageName
                        }
                        val queryDetectInfo = configManager.queryDetectInfo(detectName, queryFilter)
                        // Tracking happens only when the detect is unavailable. The detect state
                        // int is turned into an ErrorCode, and samplePercent receives the
                        // supported flag as 1 or 0.
                        val detectAvailable = queryDetectInfo.getBoolean("ai::key::detect_data_available")
                        val detectSupported = if (queryDetectInfo.getBoolean("package::unit_supported")) 1 else 0
                        if (!detectAvailable) {
                            unitCheckTrack.time()
                            unitCheckTrack.code = UnitState.toErrorCode(queryDetectInfo.getInt("ai::key::detect_data_state")).value()
                            unitCheckTrack.samplePercent = detectSupported
                            reporter.trackUnitCheck(unitCheckTrack)
                        }

                        enableStateList.add(queryDetectInfo)
                    }
                }
                bundle = Bundle()
                bundle.putParcelableArrayList("package::detect_data_list", enableStateList)
                return bundle
            }

            "ai::value::get_detect_data" -> {
                // The "" default means a missing key and an empty value take the same
                // invalid-param path below.
                val detectName = extras.getString("package::unit_name", "")
                var packageName = extras.getString("package::package_name", null)
                if (packageName == null) {
                    packageName = getCallingPackage()
                }

                val unitCheckTrack = with(UnitCheckTrack()) {
                    oapApi = detectName ?: "unknown"
                    callPackageName = packageName ?: "unknown"
                    method = "gdd"

                    LogUtil.info(
                        TAG,
                        "processGetDetectData: UnitCheck(oapApi=$oapApi, callPackageName=$callPackageName, method=$method)"
                    )
                    this
                }

                // An empty name is tracked and answered with kErrorInvalidParam before any
                // configManager call.
                if (detectName.isNullOrEmpty()) {
                    LogUtil.error(TAG, "processGetDetectData: invalid params.")
                    unitCheckTrack.time()
                    unitCheckTrack.code = ErrorCode.kErrorInvalidParam.value()
                    reporter.trackUnitCheck(unitCheckTrack)

                    bundle = Bundle()
                    bundle.putInt("package::error_code", ErrorCode.kErrorInvalidParam.value())
                    return bundle
                }

                val queryFilter = QueryFilter.buildWithExtras(extras).apply {
                    appName = packageName
                }
                // The config manager's bundle is returned as is. also only adds a tracking step
                // when the detect is unavailable.
                return configManager.queryDetectInfo(detectName, queryFilter).also {
                    val detectAvailable = it.getBoolean("ai::key::detect_data_available")
                    val detectSupported = if (it.getBoolean("package::unit_supported")) 1 else 0
                    if (!detectAvailable) {
                        unitCheckTrack.time()
                        unitCheckTrack.code = UnitState.toErrorCode(it.getInt("ai::key::detect_data_state")).value()
                        unitCheckTrack.samplePercent = detectSupported
                        reporter.trackUnitCheck(unitCheckTrack)
                    }
                }
            }

            "ai::value::get_installed_plugin_version" -> {
                // A positive id takes priority over the name. An id of 0 or below falls back to
                // the name, and when both are unusable the reply is kErrorInvalidParam. Example:
                // unit_id 0 with unit_name "X" calls getUnitConfig("X").
                val unitId = extras.getInt("package::unit_id", -1)
                if (unitId > 0) {
                    LogUtil.info(TAG, "getInstalledPluginVersion: unitId = $unitId")
                    return pluginManager.getUnitInfo(unitId)
                } else {
                    val name = extras.getString("package::unit_name", "")
                    if (name.isNotEmpty()) {
                        LogUtil.info(TAG, "getInstalledPluginVersion: unitName = $name")
                        return pluginManager.getUnitConfig(name)
                    }
                }
                LogUtil.warn(TAG, "getInstalledPluginVersion failed: invalid params for $extras")
                return Bundle().apply {
                    putInt(
                        "package::error_code",
                        ErrorCode.kErrorInvalidParam.value()
                    )
                }
            }

            "ai::value::get_installed_plugin_info" -> {
                // Same choice order as the version branch: a positive id goes to getUnitStatus,
                // otherwise a non-empty name goes to queryUnitInfo.
                val unitId = extras.getInt("package::unit_id", -1)
                if (unitId > 0) {
                    LogUtil.info(TAG, "getInstalledPluginInfo: unitId = $unitId")
                    return pluginManager.getUnitStatus(unitId)
                } else {
                    val name = extras.getString("package::unit_name", "")
                    if (name.isNotEmpty()) {
                        LogUtil.info(TAG, "getInstalledPluginInfo: unitName = $name")
                        return pluginManager.queryUnitInfo(name)
                    }
                }
                LogUtil.warn(TAG, "getInstalledPluginInfo failed: invalid params for $extras")
                return Bundle().apply {
                    putInt(
                        "package::error_code",
                        ErrorCode.kErrorInvalidParam.value()
                    )
                }
            }

            "ai::value::set_llm_user_preference_settings" -> {
                // Only a caller whose uid includes the package string equal to this class's own
                // package may write. Every rejection here and below returns FAIL together with
                // kErrorInvalidParam.
                val callerPackages = getAppContext().packageManager
                    .getPackagesForUid(Binder.getCallingUid())
                if (callerPackages?.contains("com.oplus.aiunit") != true) {
                    LogUtil.error(TAG, "processSetLlmUserPreferenceSettings: packageName is not of rensalia. return $FAIL")
                    bundle = Bundle()
                    bundle.putInt("ai::key::llm_user_preference_result", FAIL)
                    bundle.putInt(
                        "package::error_code", ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }
                val detectName = extras.getString("package::unit_name", "")
                // Defaults to -1 when the key is absent. That value is rejected unless the
                // registry lists -1 among the supported types for the detect.
                val type = extras.getInt(
                    "ai::key::llm_user_preference_settings",
                    -1
                )
                LogUtil.info(TAG, "processSetLlmUserPreferenceSettings:detectName=$detectName, type=$type")
                if (detectName.isNullOrEmpty()) {
                    LogUtil.error(TAG, "processSetLlmUserPreferenceSettings: invalid params, detectName is null or empty. return $FAIL")
                    bundle = Bundle()
                    bundle.putInt("ai::key::llm_user_preference_result", FAIL)
                    bundle.putInt(
                        "package::error_code", ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }
                // The type must be one of the use types the registry lists for this detect name,
                // so an unknown detect or type fails here.
                val supportedUseTypes =
                    AiUseTypeRegistry.getSupportedUseTypes(detectName)
                if (!supportedUseTypes.contains(type)) {
                    LogUtil.error(
                        TAG,
                        "processSetLlmUserPreferenceSettings: invalid params, the type of detect " + detectName + " is illegal. return " + FAIL
                    )
                    bundle = Bundle()
                    bundle.putInt(
                        "ai::key::llm_user_preference_result",
                        FAIL
                    )
                    bundle.putInt(
                        "package::error_code",
                        ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }
                // A detect with no local service name cannot be checked against a scene, so it is
                // rejected.
                val serviceName: String? = AiUseTypeRegistry.getLocalServiceName(detectName)
                if (serviceName.isNullOrEmpty()) {
                    LogUtil.error(
                        TAG,
                        "processSetLlmUserPreferenceSettings failed, the sceneName of detect " + detectName + " is not exist"
                    )
                    bundle = Bundle()
                    bundle.putInt(
                        "ai::key::llm_user_preference_result",
                        FAIL
                    )
                    bundle.putInt(
                        "package::error_code",
                        ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }

                // 检查场景是否有效
                val sceneExist: Boolean = configManager.checkUnitValidBySceneName(serviceName, null)
                if (!sceneExist) {
                    LogUtil.error(TAG, "processSetLlmUserPreferenceSettings failed, check scene $serviceName fail")
                    bundle = Bundle()
                    bundle.putInt("ai::key::llm_user_preference_result", FAIL)
                    bundle.putInt(
                        "package::error_code", ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }
                // A false result from setUserPreferences is reported as 0, not FAIL, and both
                // outcomes carry kErrorNone.
                val result: Int = if (configManager.setUserPreferences(
                        detectName,
                        type
                    )
                ) SUCCESS else 0
                LogUtil.info(
                    TAG,
                    "processSetLlmUserPreferenceSettings:result = " + (result == SUCCESS)
                )
                bundle = Bundle()
                bundle.putInt(
                    "ai::key::llm_user_preference_result",
                    result
                )
                bundle.putInt(
                    "package::error_code",
                    ErrorCode.kErrorNone.value()
                )
                return bundle
            }

            "ai::value::get_llm_user_preference_settings" -> {
                // Uses the same name, service-name and scene checks as the setter, but has no
                // caller-package or type check.
                val detectName = extras.getString("package::unit_name", "")
                LogUtil.info(TAG, "processGetLlmUserPreferenceSettings:detectName=$detectName")
                if (detectName.isNullOrEmpty()) {
                    LogUtil.error(
                        TAG,
                        "processGetLlmUserPreferenceSettings: invalid params. return $FAIL"
                    )
                    bundle = Bundle()
                    bundle.putInt("ai::key::llm_user_preference_result", FAIL)
                    bundle.putInt(
                        "package::error_code", ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }
                val serviceName: String? = AiUseTypeRegistry.getLocalServiceName(detectName)
                if (serviceName.isNullOrEmpty()) {
                    LogUtil.error(
                        TAG,
                        "processGetLlmUserPreferenceSettings failed, the sceneName of detect " + detectName + " is not exist"
                    )
                    bundle = Bundle()
                    bundle.putInt(
                        "ai::key::llm_user_preference_result",
                        FAIL
                    )
                    bundle.putInt(
                        "package::error_code",
                        ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }

                // 检查场景是否有效
                val sceneExist: Boolean = configManager.checkUnitValidBySceneName(serviceName, null)

                if (!sceneExist) {
                    LogUtil.error(TAG, "processGetLlmUserPreferenceSettings failed, check scene $serviceName fail")
                    bundle = Bundle()
                    bundle.putInt("ai::key::llm_user_preference_result", FAIL)
                    bundle.putInt(
                        "package::error_code", ErrorCode.kErrorInvalidParam.value()
                    )
                    return bundle
                }
                val originStatus: Int = configManager.getUserPreferences(detectName)
                // Passes 0 and 1 through and maps every other value to FAIL. Example: a stored 2
                // is reported as -1, still with kErrorNone.
                val status = when (originStatus) {
                    0 -> 0
                    1 -> 1
                    -1 -> FAIL
                    else -> FAIL
                }
                LogUtil.info(TAG, "processGetLlmUserPreferenceSettings:originStatus=$originStatus, targetStatus=$status")
                bundle = Bundle()
                bundle.putInt("ai::key::llm_user_preference_result", status)
                bundle.putInt(
                    "package::error_code", ErrorCode.kErrorNone.value()
                )
                return bundle
            }

            "ai::value::get_authorize_status", "ai::value::authorize" -> {
                // Forwards to the account processor under the sub-method name. If the returned
                // data has no authorize status, meaning it reads back as -1, the status is set to
                // 1. An explicit -1 is replaced in the same way.
                val pack = Pack(extras)
                val stamp = Stamp(TAG, "ai::processor::account", methodCall)
                bundle = AIDelegate.delegate(pack, stamp).data
                if (bundle.getInt("ai::key::authorize_status", -1) == -1) {
                    bundle.putInt("ai::key::authorize_status", 1)
                }
                return bundle
            }

            "ai::value::check_privacy" -> {
                // True means no privacy agreement is pending.
                val privacyStatus = !SwitchCompat.isPrivacyAgreementPending()
                bundle = Bundle()
                bundle.putBoolean("ai::key::privacy_status", privacyStatus)
                return bundle
            }

            "ai::value::get_llm_queue_status" -> {
                // Sends the fixed value 3 whatever the current state is.
                bundle = Bundle()
                val status = 3
                bundle.putInt("ai::key::llm_queue_status", status)
                bundle.putInt("package::error_code", ErrorCode.kErrorNone.value())
                return bundle
            }

            "ai::value::get_last_provision_timestamp" -> {
                return Bundle().apply {
                    // Carries the same timestamp that request_configuration_update captures as its
                    // version.
                    putLong("package::detect_config_last_update_time", configManager.getConfigLastUpdateTime())
                }
            }

            "ai::value::get_scene_data" -> {
                // A scene name is required. The reply echoes the name and adds the support flag as
                // 1 or 0, the download type and the full download size taken from the group query.
                val serviceName = extras.getString("package::scene_name", "")
                if (serviceName.isNullOrEmpty()) {
                    LogUtil.error(TAG, "processGetSceneData: invalid params.")
                    return Bundle().apply {
                        putInt("package::error_code", ErrorCode.kErrorInvalidParam.value())
                    }
                }
                val packageName = extras.getString("package::package_name", null) ?: getCallingPackage()
                val queryFilter = QueryFilter.buildWithExtras(extras).apply {
                    appName = packageName
                }
                val info = configManager.queryUnitInfoByGroup(serviceName, queryFilter, true)
                return Bundle().apply {
                    putString("package::scene_name", serviceName)
                    putInt("ai::key::scene_support", if (info.enable) 1 else 0)
                    putInt("ai::key::scene_download_type", info.downloadType)
                    putLong("ai::key::scene_download_size", info.fullDownloadSize)
                }
            }

            "ai::value::request_configuration_update" -> {
                // A missing binder makes asInterface return null, which gets kErrorInvalidParam
                // and call_status false. The update time read now travels with the callback as its
                // version. The event is held until 10 seconds after onCreate. Example: 3500 ms
                // elapsed gives a 6500 ms delay, while 12000 ms elapsed dispatches at once.
                // call_status true means only that the event was queued.
                val binder = extras.getBinder("ai::key::ai_callback")
                val callback: IAICallback? = IAICallback.Stub.asInterface(binder)
                if (callback == null) {
                    LogUtil.warn(TAG, "request_configuration_update call back null")
                    return Bundle().apply {
                        putInt("package::error_code", ErrorCode.kErrorInvalidParam.value())
                        putBoolean("ai::key::call_status", false)
                    }
                }
                val version = configManager.getConfigLastUpdateTime()
                val eventListener = ConfigUpdateCallback(this, version, callback)
                val elapsed = System.currentTimeMillis() - startTime
                if (elapsed < 10000L) {
                    // 启动不足10秒时，延迟到启动10秒后再分发
                    drateLin.dispatchDelayed(
                        UpdateEvent(
                            EventId.APP_CALL,
                            eventListener
                        ),
                        10000L - elapsed
                    )
                } else {
                    drateLin.dispatchEvent(
                        UpdateEvent(
                            EventId.APP_CALL,
                            eventListener
                        )
                    )
                }
                return Bundle().apply {
                    putBoolean("ai::key::call_status", true)
                }
            }
            "ai::value::dismiss_settings_ui" -> {
                // Forwarded to the settings-UI processor, and its data is returned unchanged.
                val pack = Pack(extras)
                val stamp = Stamp(TAG, "ai::processor::settings_ui", methodCall)
                return AIDelegate.delegate(pack, stamp).data
            }
            "ai::value::get_settings", "ai::value::set_settings" -> {
                // Both names go to the same UI processor, which tells them apart by the method
                // name in the stamp.
                val pack = Pack(extras)
                val stamp = Stamp(TAG, "ai::processor::ui", methodCall)
                return AIDelegate.delegate(pack, stamp).data
            }

            "ai::value::local_detect_switch" -> {
                // Missing unit_name returns an empty bundle. Missing boolean keys read as false,
                // so a bare request asks to switch off with no auto flag.
                val useType = extras.getString(
                    "package::unit_name"
                ) ?: return Bundle()
                val enable = extras.getBoolean("ai::key::settings_enable")
                val isAuto = extras.getBoolean("ai::value::local_detect_switch_auto")
                val status = SwitchCompat.setLocalLLMSwitch(
                    useType,
                    enable,
                    isAuto
                )
                return Bundle().apply {
                    putBoolean("ai::value::local_detect_status", status)
                }
            }

            "ai::value::privacy_ui_visible" -> {
                // 1 only while a processor is registered under the privacy-UI key.
                return Bundle().apply {
                    putInt(
                        "ai::key::settings_ui_status",
                        if (AIDelegate.instance.processors["ai::processor::privacy_ui"] != null) 1 else 0
                    )
                }
            }
            "ai::value::get_llm_settings" -> {
                // Sends an auto-call event carrying a cloned filter. Settings names are read only
                // while the unit queue is idle; otherwise an empty list is used. The cache is
                // updated in both cases, so a busy queue stores an empty list. The reply always
                // carries kErrorNone.
                var packageName = extras.getString("package::package_name", null)
                if (packageName == null) {
                    packageName = getCallingPackage()
                }
                val queryFilter = QueryFilter.buildWithExtras(extras).apply {
                    appName = packageName
                }
                drateLin.dispatchEvent(
                    UpdateEvent(
                        EventId.APP_AUTO_CALL,
                        null
                    ).apply {
                        appCaller = "BREENO_AI"
                        this.queryFilter = queryFilter.clone()
                    }
                )
                val useTypes =
                    if (UnitTool.isUnitQueueIdle())
                        configManager.queryLocalLLMSettingsNames(queryFilter) else mutableListOf<String>()
                AppStatusOwner.updateCache(useTypes)
                return Bundle().apply {
                    putStringArrayList(
                        "ai::key::llm_settings_list",
                        ArrayList(useTypes)
                    )
                    putInt("package::error_code", ErrorCode.kErrorNone.value())
                }
            }
        }
        // Reached by a null or unrecognized method_call value.
        return Bundle().apply {
            putInt("package::error_code", ErrorCode.kErrorProtocol.value())
        }
    }

    /**
     * Reached only from call() after enforcePermission passes, and it skips checkAuthorized. It
     * works like get_llm_settings, but queues the event through dispatchPending as a one-item
     * list. It returns only whether any use type was found, under "result".
     */
    private fun querySettings(extras: Bundle) : Bundle {
        var packageName = extras.getString("package::package_name", null)
        if (packageName == null) {
            packageName = getCallingPackage()
        }
        val queryFilter = QueryFilter.buildWithExtras(extras).apply {
            appName = packageName
        }

        drateLin.dispatchPending(
            arrayListOf(
                UpdateEvent(
                    EventId.APP_AUTO_CALL,
                    null
                ).apply {
                    appCaller = "BREENO_AI"
                    this.queryFilter = queryFilter.clone()
                }
            )
        )
        val useTypes =
            if (UnitTool.isUnitQueueIdle())
                configManager.queryLocalLLMSettingsNames(queryFilter) else mutableListOf<String>()
        LogUtil.debug(TAG, "querySettingsCall $useTypes")
        AppStatusOwner.updateCache(useTypes)
        return Bundle().apply {
            putBoolean("result", useTypes.isNotEmpty())
        }
    }

    /**
     * A member extension, so it can be called only where this provider is the receiver.
     * RemoteException from the remote onCall is logged and swallowed; other exceptions are passed
     * on to the caller.
     */
    fun IAICallback.notifyCallback(bundle: Bundle) {
        // IBinder:onTransact 事务回调
        try {
            onCall(bundle)
        } catch (re: RemoteException) {
            LogUtil.errorWithThrowable(TAG, "onCall exception", re)
        }
    }

    /**
     * Holds the authorities, route codes, cursor column names and preference result values shared
     * by the handlers above.
     */
    companion object {
        private const val TAG = "RensaLiaProvider"

        /**
         * Both authorities are registered with identical paths in onCreate, so requests under
         * either one reach the same handlers.
         */
        const val AUTHORITY_ACOA = "com.oplus.aiunit.authority.open"
        const val AUTHORITY_ACOCR = "com.coloros.ocrservice.authority.open"

        /**
         * Route codes returned by uriMatcher. Both differ from UriMatcher.NO_MATCH, which query
         * sends to its else branch and answers with null.
         */
        const val QUERY_ONE_UNIT = 1
        const val QUERY_DETECT_INFO = 2

        /**
         * Column names for the two legacy cursors. UNIT_NAME and UNIT_ID appear in both, in a
         * different order in each.
         */
        @Deprecated("no use by sdk=131")
        const val UNIT_NAME = "unitName"
        const val UNIT_ID = "unitId"

        @Deprecated("no use by sdk=131")
        const val ENABLED = "enabled"
        const val UNIT_STATE = "unit_state"

        @Deprecated("no use by sdk=131")
        const val UNIT_AVAILABLE_FROM_SERVER = "unit_available_from_server"

        @Deprecated("no use by sdk=131")
        const val UNIT_UNSUPPORTED_BY_SELF_FROM_SERVER = "unit_unsupported_by_self_from_server"

        /**
         * FAIL marks a rejected or unknown preference result. SUCCESS is sent only when
         * setUserPreferences returns true; the getter passes a stored 1 through as is.
         */
        const val FAIL = -1
        const val SUCCESS = 1
    }

}
