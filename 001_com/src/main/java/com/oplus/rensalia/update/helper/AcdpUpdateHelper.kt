/*
 * Decides when to refresh unit configs, fetches their download URLs, downloads the configs and
 * schedules the next run. updateConfigIfNeeded drives each pass. It asks AcdpUpdateAllowChecker
 * whether URLs may be fetched, requests them through ConfigUrlManager under a timeout, and maps a
 * failed fetch to a retry delay. It then asks the checker whether configs may be downloaded, lets
 * UnitConfigUpdateExecutor download the pending ones, and feeds every outcome back to the checker.
 * A persisted flag, mirrored in an AtomicBoolean, forces full (overwrite) passes after an app
 * protocol change until one of them succeeds. The pass always ends by rescheduling job 1001 and,
 * for sampled devices, tracking or recording a skip.
 */
package com.oplus.rensalia.update.helper

import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.ConfigUpdateThreadScope
import com.oplus.rensalia.base.thread.TrackThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.update.IConfigUpdateCallback
import com.oplus.rensalia.update.UpdateHelperDependencies
import com.oplus.rensalia.update.acdp.allUpdate.AllUpdateManager
import com.oplus.rensalia.update.acdp.config.UnitConfigUpdateExecutor
import com.oplus.rensalia.update.acdp.configUrl.ConfigUrlManager
import com.oplus.rensalia.update.acdp.configUrl.IConfigUrlManager
import com.oplus.rensalia.update.acdp.configUrl.data.RequestException
import com.oplus.rensalia.update.acdp.configUrl.data.ResponseResult
import com.oplus.rensalia.update.acdp.data.AcdpUpdateConfig
import com.oplus.rensalia.update.acdp.data.ConfigDownloadInfo
import com.oplus.rensalia.update.acdp.diff.AcdpUpdateAllowChecker
import com.oplus.rensalia.update.acdp.utils.AcdpReportGraySampler
import com.oplus.rensalia.update.helper.data.ConfigUpdateResult
import com.oplus.rensalia.update.helper.data.UrlUpdateResult
import com.oplus.aiunit.update.mdp.AbstractUpdateHelper
import com.oplus.rensalia.update.track.AcdpUpdateTracker
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import dratelin.event.FreezeEvent
import dratelin.event.UpdateEvent
import tracking.TrackDataSink
import rensalia.orange.api.InstallManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Progress for a pass goes to updateCallback as a percentage: 1 after a slow URL fetch, then
 * download progress, and 100 when nothing is left to do.
 */
class AcdpUpdateHelper(
    private val updateCallback: IConfigUpdateCallback, dependencies: UpdateHelperDependencies
) : AbstractUpdateHelper(dependencies), KoinComponent {
    /**
     * Loaded once, falling back to default values when the loader returns null; the checker,
     * allUpdateManager and each UnitConfigUpdateExecutor all share this instance, and it also
     * supplies the retryable HTTP codes and the random retry interval.
     */
    private val acdpUpdateConfig: AcdpUpdateConfig by lazy {
        ConfigLoaderUtils.getNewestConfig(
            ACDP_UPDATE_CONFIG_NAME, AcdpUpdateConfig::class.java
        ) ?: AcdpUpdateConfig()
    }
    /**
     * Used for the URL request, for reading the list of config URLs still pending and for marking
     * downloaded ids as updated.
     */
    private val configUrlManager: ConfigUrlManager by lazy {
        ConfigUrlManager()
    }
    /**
     * Built on the same config, and receives every fetch and config outcome this class reports
     * (success, error, retry-after, unknown).
     */
    private val updateAllowChecker: AcdpUpdateAllowChecker by lazy {
        AcdpUpdateAllowChecker(acdpUpdateConfig)
    }

    /**
     * isExpired() is one of the triggers for an overwrite pass, and onAllUpdateSuccess() is called
     * only after an overwrite pass downloads every config.
     */
    private val allUpdateManager: AllUpdateManager by lazy {
        AllUpdateManager(acdpUpdateConfig.allUpdateConfig)
    }

    /**
     * Persisted flag requesting a full update; set when the app protocol has changed.
     */
    private val needFullUpdateByAppUpgrade: AtomicBoolean by lazy {
        // The true value is written to storage before it is returned, so the request to run a full
        // update survives a process restart until a full pass clears it.
        if (CommonUnitStore.isAppProtocolChanged()) {
            CommonUnitStore.commonRW.putBoolean("need_full_update_by_app_upgrade", true)
            AtomicBoolean(true)
        } else {
            // With no protocol change, the stored value is used, or false if it was never written.
            val needFullUpdate = CommonUnitStore.commonRW.getBoolean(
                "need_full_update_by_app_upgrade", false
            )
            AtomicBoolean(needFullUpdate)
        }
    }

    /**
     * Reports 100% so the caller sees the pass as finished even when nothing was downloaded.
     */
    private fun checkUpdateFinish() {
        updateCallback.onProgress(PERCENT)
    }

    /**
     * Decides whether the finally block of updateConfigIfNeeded tracks or records the pass at all.
     */
    private fun isHitGray(): Boolean {
        return AcdpReportGraySampler.isHitGray(context)
    }

    /**
     * Turns a failed URL fetch into the delay for the next scheduled run. It returns null when the
     * caller should keep its default. Every branch appends one line to errorTraces, and all but
     * the request-not-sent case report to the checker.
     */
    private fun handleUrlsUpdateFail(
        updateResult: UrlUpdateResult,
        errorTraces: MutableList<String>
    ): Long? {
        var retryInterval: Long? = null
        // A result with no response, such as one from a timeout, yields -1 here.
        val httpCode = updateResult.response?.code ?: -1
        when (updateResult.state) {
            // limit request
            -2 -> {
                // A zero or negative delay becomes null. That covers an unparsable header (-1) and
                // an instant already in the past, so the caller keeps its default interval.
                retryInterval = updateResult.retryDelayMs.takeIf { it > 0 }
                LogUtil.warn(
                    TAG,
                    "updateConfigIfNeeded, update unit config download urls failed: " +
                            "LIMIT_REQUEST, retry after $retryInterval ms"
                )
                // With a known delay the checker gets the absolute time, now plus the delay, for
                // example now + 60000 for a 60 s wait; otherwise it gets the constant 86400000L.
                updateAllowChecker.onRetryAfter(httpCode, retryInterval?.plus(System.currentTimeMillis()) ?: 86400000L)
                errorTraces.add("url update limit_request")
            }
            // fail
            -1 -> {
                val exceptions = updateResult.exceptions
                // True only when there is at least one exception and each one is a network-level
                // failure or a RequestException; an empty exception list counts as a request that
                // was sent.
                val requestNotSent = exceptions.isNotEmpty() && exceptions.all {
                    it is UnknownHostException || // 无网
                            it is ConnectException || // 连接失败
                            it is NoRouteToHostException || // 无路由
                            it is SocketTimeoutException || // 连接超时
                            it is RequestException
                }
                // Returning early means no error is reported to the checker for a request that
                // never reached the server, and the caller keeps its default interval.
                if (requestNotSent) {
                    LogUtil.info(TAG, "handleUrlsUpdateFail, FAIL, all requests not sent, skip")
                    errorTraces.add(
                        "url update fail, request not sent: " + exceptions.joinToString(separator = "; ") {
                            "${it.javaClass.simpleName}: ${it.message}"
                        }
                    )
                    return null
                }
                // For HTTP codes configured as retryable, the same random interval goes to the
                // checker and back to the caller as the next schedule delay.
                if (httpCode in acdpUpdateConfig.responseErrorRetryCodes) {
                    retryInterval = acdpUpdateConfig.getRandomInterval()
                    updateAllowChecker.onFetchError(httpCode, retryInterval)
                    LogUtil.warn(
                        TAG,
                        "updateConfigIfNeeded, update unit config download urls failed: " +
                                "FAIL, busy server, retry after $retryInterval ms"
                    )
                    errorTraces.add("url update fail, busy server")
                } else {
                    // Any other code is reported without an interval, and retryInterval stays
                    // null.
                    updateAllowChecker.onFetchError(httpCode)
                    LogUtil.warn(
                        TAG,
                        "updateConfigIfNeeded, update unit config download urls failed: FAIL"
                    )
                    var errorStr = exceptions.joinToString(separator = "; ") {
                        "${it.javaClass.simpleName}: ${it.message}"
                    }
                    // Keeps the trace readable when the error result carried no exceptions.
                    if (errorStr.isEmpty()) {
                        errorStr = "null"
                    }
                    errorTraces.add("url update fail: $errorStr")
                }
            }
            else -> {
                // Reached for any other state, such as the -3 produced when no response arrived.
                // The checker is always given -1 here, whatever the HTTP code.
                updateAllowChecker.onFetchUnknown(-1)
                LogUtil.warn(
                    TAG,
                    "updateConfigIfNeeded, update unit config download urls failed: UNKNOWN_ERROR"
                )
                errorTraces.add("url update unknown error")
            }
        }
        return retryInterval
    }

    /**
     * Requests the download URLs, asking for type 0 on a full pass and 1 on a diff pass. The
     * response becomes a UrlUpdateResult with state 0 on success, -2 on retry-after, -1 on error
     * and -3 when no usable response came back.
     */
    private suspend fun updateUnitConfigDownloadUrls(
        isFull: Boolean, priority: Int, updateReason: Int, errorTraces: MutableList<String>
    ): UrlUpdateResult {
        val startTime = System.currentTimeMillis()
        // Set from the listener when the request starts, so failed and timed-out results still
        // carry the trace of a request that began.
        var requestTraceInfo: IConfigUrlManager.RequestTraceInfo? = null
        LogUtil.info(
            TAG,
            "updateUnitConfigDownloadUrls, priority: $priority, ${if (isFull) "full" else "diff"} update"
        )
        // Gives up after MAX_WAIT_TIME_MS (30 s) and yields null, which becomes state -3 below.
        val response: ResponseResult? = withTimeoutOrNull(MAX_WAIT_TIME_MS) {
            try {
                configUrlManager.getConfigUrlResult(
                    priority,
                    if (isFull) 0 else 1,
                    object : IConfigUrlManager.RequestListener {
                        override fun onRequestStart(traceInfo: IConfigUrlManager.RequestTraceInfo) {
                            requestTraceInfo = traceInfo
                        }
                    }
                )
            } catch (e: Throwable) {
                // Cancellation, including the timeout's own, is rethrown so withTimeoutOrNull and
                // the caller's scope still see it; any other failure is logged, traced and ends as
                // a null response.
                if (e is CancellationException) throw e
                LogUtil.errorWithThrowable(TAG, "fetchUnitConfigDownloadUrl fail", e)
                errorTraces.add("url fetch fail: ${e.message}")
                null
            }
        }
        LogUtil.info(TAG, "updateUnitConfigDownloadUrls, response http code: ${response?.code}")
        // Includes any wait up to the timeout, since startTime was taken before the request.
        val costTime = System.currentTimeMillis() - startTime
        val result = when (response) {
            is ResponseResult.Success -> {
                // On success, stores the success time, OTA version and region, and passes the
                // environment to checkKey for the OTA-type key.
                CommonUnitStore.commonRW.apply {
                    putLong("adp_config_update_success_time", System.currentTimeMillis())
                    checkKey(SystemPropertiesCompat.getEnvironment(), "last_config_update_ota_type")
                    putString(
                        "last_config_update_ota_version", SystemPropertiesCompat.getOtaVersion()
                    )
                    putString("last_config_update_region", Utils.getCachedRegion())
                }
                // Tells the checker which reason triggered this successful fetch, along with the
                // HTTP code.
                updateAllowChecker.onFetchSuccess(response.code, updateReason)
                UrlUpdateResult(
                    state = 0,
                    traceInfo = requestTraceInfo,
                    response = response
                )
            }
            is ResponseResult.RetryAfter -> {
                // The retry-after ISO-8601 instant (see utcToTimestamp) becomes a delay from now.
                val retryTime = utcToTimestamp(response.retryAfter).let {
                    // A parse failure (-1) is kept as -1. A future instant becomes the remaining
                    // milliseconds, for example about 60000 for one a minute ahead; a past instant
                    // gives a negative delay.
                    if (it > 0) it - System.currentTimeMillis() else it
                }
                UrlUpdateResult(
                    state = -2,
                    traceInfo = requestTraceInfo,
                    response = response,
                    retryDelayMs = retryTime
                )
            }
            is ResponseResult.Error -> {
                UrlUpdateResult(
                    state = -1,
                    traceInfo = requestTraceInfo,
                    response = response,
                    exceptions = response.exceptions
                )
            }
            else -> {
                // Covers a null response (timeout or caught failure) and any other ResponseResult
                // type, neither of which carries a response or exceptions.
                UrlUpdateResult(
                    state = -3,
                    traceInfo = requestTraceInfo
                )
            }
        }
        result.costMs = costTime
        LogUtil.debug(TAG, "updateUnitConfigDownloadUrls, cost $costTime ms")
        // The 1% progress step is reported only when the URL fetch took at least 500 ms.
        if (costTime >= 500L) {
            updateCallback.onProgress(1)
        }
        return result
    }

    /**
     * Downloads every pending config that has a non-empty URL and marks the successful ids as
     * updated. The result is a success only when all pending configs succeed, and that case also
     * refreshes timestamps and the overwrite bookkeeping.
     */
    private suspend fun updateUnitConfigs(
        event: UpdateEvent, isOverwrite: Boolean, errorTraces: MutableList<String>
    ): ConfigUpdateResult {
        val startTime = System.currentTimeMillis()
        // If the pending list cannot be read, it is treated as empty, so the pass takes the
        // nothing-to-update path below and reports success.
        val idList = try {
            configUrlManager.getUpdateConfigUrlList(isOverwrite)
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable(TAG, "updateUnitConfigs, getNeedKeysList fail", e)
            errorTraces.add("config fetch fail: ${e.message}")
            emptyList()
        }.map {
            ConfigDownloadInfo(id = it.id, unitType = it.unitType, downloadUrl = it.url)
        }.filter { it.downloadUrl.isNotEmpty() }
        LogUtil.info(TAG, "updateUnitConfigs, getNeedKeysList count: ${idList.size}, overwrite: $isOverwrite")
        // With nothing pending, the pass counts as complete: progress jumps to 100, and the
        // full-update flag is cleared in memory and in storage, though the write happens only if
        // it was set.
        if (idList.isEmpty()) {
            LogUtil.info(TAG, "updateUnitConfigs, no configs to update")
            checkUpdateFinish()
            if (needFullUpdateByAppUpgrade.compareAndSet(true, false)) {
                CommonUnitStore.commonRW
                    .putBoolean("need_full_update_by_app_upgrade", false)
            }
            return ConfigUpdateResult(
                successIds = emptyList(),
                failIds = emptyList(),
                isSuccess = true,
                costMs = System.currentTimeMillis() - startTime
            )
        } else {
            // The executor's result maps each config id to whether its download succeeded. The
            // trailing lambda receives the progress flow and collects it on the config-update
            // scope.
            val updateResult = UnitConfigUpdateExecutor(context, acdpUpdateConfig).updateUnitConfigs(
                event = event,
                overwrite = isOverwrite,
                downloadInfos = idList,
                errorTraces = errorTraces
            ) { updateFlow ->
                ConfigUpdateThreadScope.CONFIG_UPDATE_WORK.launch {
                    var lastUpdateTime = System.currentTimeMillis()
                    // Percent is finishCount * 100 / size with integer division, capped at 100;
                    // for example, 3 of 8 done gives 37.
                    updateFlow.collect { update ->
                        val percent = (update.finishCount * PERCENT / idList.size)
                            .coerceAtMost(PERCENT)
                        LogUtil.debug(
                            TAG,
                            "updateUnitConfigs, progress: $percent%, id: ${update.configId}"
                        )
                        // Progress is reported at most once per PROGRESS_UPDATE_INTERVAL (200 ms),
                        // but 100% is always passed through.
                        if (System.currentTimeMillis() - lastUpdateTime >= PROGRESS_UPDATE_INTERVAL ||
                            percent == PERCENT
                        ) {
                            updateCallback.onProgress(percent)
                            lastUpdateTime = System.currentTimeMillis()
                        }
                    }
                }
            }
            LogUtil.debug(
                TAG, "updateUnitConfigs, cost ${System.currentTimeMillis() - startTime} ms"
            )
            // 更新数据库中的ID列表
            val updateSuccessId = updateResult.filter { it.value }.keys.toList()
            LogUtil.info(TAG, "updateUnitConfigs, update success id count: ${updateSuccessId.size}")
            // Only successful ids are marked as updated, so failed ones stay in the pending list
            // for the next pass. A failure to store them is only logged and does not change the
            // result.
            if (updateSuccessId.isNotEmpty()) {
                try {
                    configUrlManager.setUpdatedConfigUrlList(updateSuccessId)
                } catch (e: Throwable) {
                    LogUtil.errorWithThrowable(
                        TAG, "updateUnitConfigs, updateDataBaseNoNeedKeysList fail", e
                    )
                }
            }
            // 更新结果汇总
            val updateFailId = updateResult.filter { !it.value }.keys.toList()
            // An empty result map counts as failure here, since at least one success is required.
            val updateAllSuccess = updateFailId.isEmpty() && updateSuccessId.isNotEmpty()
            if (updateAllSuccess) {
                updateStore.refreshForceTime()
                CommonUnitStore.commonRW.apply {
                    putLong("config_update_success_time", System.currentTimeMillis())
                    putString("last_config_update_region", Utils.getCachedRegion())
                    checkKey(SystemPropertiesCompat.getEnvironment(), "last_config_update_ota_type")
                    putString(
                        "last_config_update_ota_version", SystemPropertiesCompat.getOtaVersion()
                    )
                }
                // Only an overwrite pass notifies allUpdateManager and clears the full-update
                // flag, so a successful diff pass leaves a pending full update in place.
                if (isOverwrite) {
                    allUpdateManager.onAllUpdateSuccess()
                    if (needFullUpdateByAppUpgrade.compareAndSet(true, false)) {
                        CommonUnitStore.commonRW
                            .putBoolean("need_full_update_by_app_upgrade", false)
                    }
                }
                // Runs after every pass in which all configs succeeded, whether full or diff.
                orange.updatePluginDependency()
            } else {
                LogUtil.warn(TAG, "updateUnitConfigs, update fail id(count: ${updateFailId.size}):")
                // Failed ids are sorted only to give the log a stable order.
                updateFailId.sorted().forEach {
                    LogUtil.warn(TAG, "updateUnitConfigs, update fail id: $it")
                }
            }
            return ConfigUpdateResult(
                successIds = updateSuccessId,
                failIds = updateFailId,
                isSuccess = updateAllSuccess,
                costMs = System.currentTimeMillis() - startTime
            )
        }
    }

    /**
     * Parses an ISO-8601 instant ending in Z into epoch milliseconds, and returns -1 for null,
     * empty or unparsable input.
     */
    private fun utcToTimestamp(utcTime: String?): Long {
        if (utcTime.isNullOrEmpty()) return -1L
        return try {
            val instant = Instant.parse(utcTime)
            instant.toEpochMilli()
        } catch (e: DateTimeParseException) {
            LogUtil.errorWithThrowable(TAG, "utcToTimestamp, parse utcTime $utcTime failed", e)
            -1L
        }
    }

    /**
     * filterInternet skips every check and allows the update. Otherwise the checker's interval
     * limit must pass, followed by the network test: any available network, or a validated Wi-Fi
     * with auto-download enabled and an idle download manager.
     */
    override fun isAutoUpdateOrDownloadAllow(filterInternet: Boolean): Boolean {
        if (filterInternet) {
            LogUtil.debug(TAG, "isAutoUpdateOrDownloadAllow:filterInternet")
            return true
        }
        if (!updateAllowChecker.checkIntervalLimit()) {
            LogUtil.debug(TAG, "isAutoUpdateOrDownloadAllow: interval not satisfy")
            return false
        }
        val pass = NetworkUtil.isNetworkAvailable(context) ||
                (NetworkUtil.isWifiValidated(context) &&
                        SwitchCompat.isAutoDownloadEnabled(context) && downloadManager.isIdle())
        LogUtil.debug(TAG, "isAutoUpdateOrDownloadAllow:$pass")
        return pass
    }

    override suspend fun updateConfigIfNeeded(event: UpdateEvent) {
        // The matching end event is dispatched in the finally block, so the pair stays balanced
        // even when the pass throws.
        monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, true, false))
        val startTime = System.currentTimeMillis()
        LogUtil.info(TAG, "updateConfigIfNeeded, check if need update")
        // The checker decides whether URLs are fetched this pass, and supplies the reason and
        // priority passed on to the request and the tracker.
        val (isUrlUpdate, updateReason, priority) = updateAllowChecker.checkUrlsUpdateAllow(
            eventList
        )
        LogUtil.info(
            TAG,
            "updateConfigIfNeeded, check result: $isUrlUpdate, reason: $updateReason, priority: $priority"
        )
        // Any one of these triggers makes the pass full, and the same flag selects the full URL
        // request and the overwriting config download.
        val isOverwrite = needFullUpdateByAppUpgrade.get()
                || allUpdateManager.isExpired()
                || CommonUnitStore.isOtaTypeChange()
                || CommonUnitStore.isOtaVersionChange()
                || CommonUnitStore.isRegionChange()
        val errorTraces = mutableListOf<String>()
        // 触发标记
        var triggerUpdateConfigs = false
        // 请求结果数据
        var updateUrlResult: UrlUpdateResult? = null
        var updateConfigResult: ConfigUpdateResult? = null
        // The next run is scheduled one day (86400000 ms) later unless a failure below picks
        // another delay.
        var interval = 86400000L
        try {
            var isUpdateUrlSuccess = false
            if (isUrlUpdate) {
                LogUtil.info(
                    TAG,
                    "updateConfigIfNeeded, update unit config download urls, ${if (isOverwrite) "full" else "diff"} update"
                )
                updateUrlResult = updateUnitConfigDownloadUrls(
                    isOverwrite, priority, updateReason, errorTraces
                )
                LogUtil.info(
                    TAG,
                    "updateConfigIfNeeded, update result: $updateUrlResult"
                )
                // Stays false when the URL fetch was skipped, and checkConfigUpdateAllow receives
                // it in either case.
                isUpdateUrlSuccess = updateUrlResult.isSuccess
                if (!isUpdateUrlSuccess) {
                    // A null from the handler keeps the one-day default.
                    interval = handleUrlsUpdateFail(updateUrlResult, errorTraces) ?: interval
                    LogUtil.warn(
                        TAG,
                        "updateConfigIfNeeded, update unit config download urls failed, " +
                                "retry after ${interval}ms"
                    )
                }
            } else {
                LogUtil.info(
                    TAG,
                    "updateConfigIfNeeded, skip update unit config download urls"
                )
            }
            val isConfigsUpdate = updateAllowChecker.checkConfigUpdateAllow(isUpdateUrlSuccess)
            triggerUpdateConfigs = isConfigsUpdate
            if (isConfigsUpdate) {
                LogUtil.info(
                    TAG,
                    "updateConfigIfNeeded, update unit configs, overwrite: $isOverwrite"
                )
                updateConfigResult = updateUnitConfigs(
                    event, isOverwrite, errorTraces
                )
                LogUtil.info(
                    TAG,
                    "updateConfigIfNeeded, update result: $updateConfigResult"
                )
                // After a successful pass, the local unit table is logged in key order.
                if (updateConfigResult.isSuccess) {
                    updateAllowChecker.onConfigUpdateSuccess()
                    LogUtil.info(
                        TAG,
                        "updateConfigIfNeeded, after update, current local config" +
                                "(count: ${localStore.getUnitTable().size}):"
                    )
                    localStore.getUnitTable().entries.sortedBy { it.key }.forEach {
                        LogUtil.info(TAG, "updateConfigIfNeeded, local unit: $it")
                    }
                } else {
                    updateAllowChecker.onConfigUpdateFail()
                    // A config failure replaces any delay chosen by the URL step with a fresh
                    // random interval from the config.
                    interval = acdpUpdateConfig.getRandomInterval()
                    LogUtil.warn(
                        TAG,
                        "updateConfigIfNeeded, update unit config download urls failed," +
                                " retry after ${interval}ms"
                    )
                }
            } else {
                // Marks progress as finished even though no configs were downloaded.
                checkUpdateFinish()
                LogUtil.info(
                    TAG,
                    "updateConfigIfNeeded, config update not allowed, return"
                )
            }
        } finally {
            // Runs whether the pass succeeded, failed or threw, so the end event, the rescheduling
            // and the tracking always happen.
            monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, false, false))
            LogUtil.info(TAG, "updateConfigIfNeeded, schedule next update after: $interval ms")
            // Job 1001 is rescheduled with the chosen interval, and the builder lambda sets it to
            // require charging.
            monitorManager.scheduleJob(1001, interval, false) { it.setRequiresCharging(true) }
            if (isHitGray()) {
                // A pass is recorded as skipped when URLs were not fetched and the config result
                // is either null or marked skipped; `!= false` makes null count as skipped. When
                // both steps were skipped, the result is null and only recordSkipEvent runs.
                if (!isUrlUpdate && updateConfigResult?.isUpdateSkip != false) {
                    LogUtil.info(TAG, "updateConfigIfNeeded, hit gray, but skip update")
                    AcdpUpdateTracker.recordSkipEvent(event, startTime)
                } else {
                    LogUtil.info(TAG, "updateConfigIfNeeded, hit gray, track")
                    // Tracking runs on the track scope, so it does not delay the return; it uses
                    // the results and interval as they stand at this point.
                    TrackThreadScope.TRACK.launch {
                        val triggerInfo = AcdpUpdateTracker.TriggerInfo(
                            event = event,
                            priority = priority,
                            isFull = isOverwrite,
                            startTime = startTime,
                            needUpdateConfig = triggerUpdateConfigs,
                        )
                        val updateResult = Pair(updateUrlResult, updateConfigResult)
                        AcdpUpdateTracker(dcsTrackManager).track(
                            context,
                            triggerInfo,
                            updateResult,
                            localStore.getUnitTable(),
                            interval,
                            errorTraces
                        )
                    }
                }
            }
        }
    }

    override fun reset() {
    }

    /**
     * Both are resolved lazily through Koin on first use. The track sink is used only for
     * gray-sampled tracking, and the install manager only after a fully successful config update.
     */
    private val dcsTrackManager by inject<TrackDataSink>()
    private val orange by inject<InstallManager>()

    companion object {
        private const val TAG = "AcdpUpdateHelper"
        private const val PERCENT = 100
        private const val ACDP_UPDATE_CONFIG_NAME = "acdp_update_config"
        // The limit on one URL request, in milliseconds.
        private const val MAX_WAIT_TIME_MS = 30000L
        // The minimum gap, in milliseconds, between two download progress reports below 100%.
        private const val PROGRESS_UPDATE_INTERVAL = 200L
    }
}
