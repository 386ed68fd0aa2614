/*
 * Runs cloud configuration updates for units through a TangramConfigCtrl built from device
 * parameters gathered at construction. processBatch sorts records by type and starts one query per
 * config code. It keeps the result callbacks in maps keyed by config code and returns the records
 * once all have completed or 15 s have passed. loadPending serves the global publish table from
 * memory or fetches it remotely. An update session must call setItems, then setProgressListener
 * (which creates a latch and calls checkUpdate), then waitFor, which blocks until
 * notifyUpdateProgress, fed by the controller's update observer, counts the latch down. reset
 * destroys the controller and clears all shared state.
 */
package com.oplus.rensalia.mdp

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.heytap.common.LogLevel
import com.heytap.nearx.tangramconfig.DynamicAreaHost
import com.heytap.nearx.tangramconfig.Env
import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import com.heytap.nearx.tangramconfig.api.CheckUpdateStatus
import com.heytap.nearx.tangramconfig.api.IIdProvider
import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo
import com.heytap.nearx.tangramconfig.device.ApkBuildInfo
import com.heytap.nearx.tangramconfig.impl.AbsConfigUpdateOberver
import com.heytap.nearx.tangramconfig.observable.Observable
import com.heytap.nearx.tangramconfig.observable.Scheduler
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.DeviceUtil
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.mdp.data.NearXEngineConfig
import com.oplus.rensalia.mdp.data.NearXOaaConfig
import com.oplus.nearx.track.TrackApi
import com.oplus.okvrw.OKVRW
import app.cloud.CloudConfig
import app.cloud.UnitPublishRecord
import app.config.nearx.EngineConfigSource
import app.config.nearx.FileSource
import app.config.nearx.LogFilter
import app.config.nearx.OaaConfigSource
import app.config.nearx.PublishRecord
import app.updater.BatchProcessor
import app.dump.DumpSource
import com.heytap.common.Logger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Acts as the batch processor and also as the controller's log hook; every field below lives until
 * reset clears it.
 */
class UnitConfigMdpClient : BatchProcessor, Logger.LogHook, KoinComponent {

    /**
     * Koin resolves the context on first access to value; it is later cast to Application and
     * supplies the cache directory and the duid.
     */
    private val contextLazy: Lazy<Context> = inject()

    /**
     * Read once during init to fill the two aiboost cloud parameters.
     */
    private val aiBoostLazy: Lazy<DumpSource> = inject()

    /**
     * Filled in init and again in createCloudConfigCtrl, then handed to ApkBuildInfo, so each
     * entry must be set before the controller is built.
     */
    private val cloudParams = HashMap<String, String>()

    /**
     * Config codes that already have a live subscription on the current controller; only reset
     * empties it, so a code queried again only swaps its callback.
     */
    private val queriedCodes = arrayListOf<String>()

    /**
     * The last callback registered for a code wins: subscriptions look it up when they emit, not
     * when they are created.
     */
    private val engineCallbacks = ConcurrentHashMap<String, (NearXEngineConfig?, Throwable?) -> Unit>()

    private val oaaCallbacks = ConcurrentHashMap<String, (NearXOaaConfig?, Throwable?) -> Unit>()

    private val unitCallbacks = ConcurrentHashMap<String, (String?, Throwable?) -> Unit>()

    private val pairCallbacks = ConcurrentHashMap<String, (Pair<String, String>?, Throwable?) -> Unit>()

    /**
     * In-memory copy of the global publish table that loadPending fills and reset empties.
     */
    private val publishTable = CopyOnWriteArrayList<PublishRecord>()

    /**
     * Codes of the current update session, set by setItems and checked for versions in waitFor.
     */
    private val configCodes = CopyOnWriteArrayList<String>()

    /**
     * Volatile because reset replaces the controller while callbacks on other threads may still
     * read it.
     */
    @Volatile
    private var ctrl: TangramConfigCtrl? = null

    /**
     * Non-null only during an update session; notifyUpdateProgress ignores events while it is
     * null, and waitFor clears it.
     */
    @Volatile
    private var configUpdateLatch: CountDownLatch? = null

    @Volatile
    private var progressCallback: ((Int) -> Unit)? = null

    /**
     * Ranges from 0 to 100; waitFor treats anything below 100 as a timed-out session.
     */
    @Volatile
    private var updateProgress = 0

    /**
     * Written by the observer's onCheckUpdateStatus and reset to null before every checkUpdate in
     * setProgressListener.
     */
    @Volatile
    private var checkUpdateStatus: CheckUpdateStatus? = null

    /**
     * Holds the region version string that createCloudConfigCtrl compares and rewrites.
     */
    private val commonStore = OKVRW.getRW("common")

    companion object {
        /**
         * Synchronized resume to avoid race condition between isActive check and resume call.
         */
        private fun <T> CancellableContinuation<T>.resumeIfActive(client: UnitConfigMdpClient, value: T) {
            // Locking on the client makes the isActive check and the resume one step with respect
            // to every other resumeIfActive on this client; runCatching logs a failed resume
            // instead of throwing into the subscriber.
            val lock = client
            synchronized(lock) {
                runCatching {
                    if (this.isActive) {
                        resume(value)
                    }
                }.onFailure { e ->
                    LogUtil.error("UnitConfigMdpClient", "resumeIfActive err. ${e.message}")
                }
            }
        }
    }

    init {
        // 初始化云控参数

        // 手机实际RAM
        val totalMemGB = Utils.getTotalMemGb()
        // All parameters must be in place before the last step of init, because
        // createCloudConfigCtrl copies cloudParams into the build info.
        LogUtil.info("UnitConfigMdpClient", "init totalMem = ${totalMemGB}GB")
        // A reading of zero or less leaves the RAM key out of the map.
        if (totalMemGB > 0) {
            cloudParams["C_device_ram"] = totalMemGB.toString()
        }

        cloudParams["C_oplus_os_version"] = AppStatusOwner.apiVersion.toString()

        cloudParams["C_ota_version"] = SystemPropertiesCompat.getOtaVersion()

        cloudParams["C_ota_type"] = SystemPropertiesCompat.getEnvironment().toString()

        // The checks run in order, so full wins over light; when none matches, the value is 0, the
        // same value as full.
        val productType = if (AppStatusOwner.isFullProduct()) 0 else if (AppStatusOwner.isLightProduct()) 1 else if (AppStatusOwner.isLightHighProduct()) 2 else 0
        LogUtil.info("UnitConfigMdpClient", "init:C_product_type = $productType")
        cloudParams["C_product_type"] = productType.toString()

        val brand: String = Build.MODEL

        // 运营商
        val operator: String = SystemPropertiesCompat.operator
        // An empty operator leaves the key out; otherwise it is stored in lower case, for example
        // "ABC" becomes "abc".
        if (operator.isNotEmpty()) {
            cloudParams["C_operator"] = operator.lowercase()
        }

        cloudParams["C_soc_model"] = SystemPropertiesCompat.socModel

        cloudParams["C_product_series"] = SystemPropertiesCompat.productSeries

        cloudParams["C_aiboost_version"] = aiBoostLazy.value.dumpTimestamp.toString()

        cloudParams["C_aiboost_platform"] = aiBoostLazy.value.dumpName

        // isReset is false here, so interval requests stay enabled only when gateway update is in
        // use.
        ctrl = createCloudConfigCtrl(false)
    }

    /**
     * The verbose, debug, info and warn hooks all return the result of LogFilter's
     * network-or-cache check for the tag and format.
     */
    override fun verbose(tag: String, format: String, t: Throwable?, vararg obj: Any?): Boolean {
        return LogFilter.FilterRules.isNetworkOrCacheLog(tag, format)
    }

    override fun debug(tag: String, format: String, t: Throwable?, vararg obj: Any?): Boolean {
        return LogFilter.FilterRules.isNetworkOrCacheLog(tag, format)
    }

    override fun info(tag: String, format: String, t: Throwable?, vararg obj: Any?): Boolean {
        return LogFilter.FilterRules.isNetworkOrCacheLog(tag, format)
    }

    override fun warn(tag: String, format: String, t: Throwable?, vararg obj: Any?): Boolean {
        return LogFilter.FilterRules.isNetworkOrCacheLog(tag, format)
    }

    /**
     * The format is logged as it stands, joined with the throwable, for example "x %s : null"; the
     * vararg arguments are not substituted, and the hook always returns true.
     */
    override fun error(tag: String, format: String, t: Throwable?, vararg obj: Any?): Boolean {
        val logText = "$format : $t"

        LogUtil.error(tag, logText)
        return true
    }

    /**
     * Returns true only when the controller knows a global table version and a positive version
     * was stored by a successful waitFor; otherwise the check may start checkUpdate as a side
     * effect.
     */
    override fun isBusy(): Boolean {
        return checkGlobalTableVersion()
    }

    /**
     * The old controller is destroyed before a new one is built with isReset true, which disables
     * interval time. Clearing queriedCodes lets the next batch subscribe again on the new
     * controller. With the callback maps emptied, late emissions from old subscriptions find no
     * callback.
     */
    override fun reset() {
        ctrl?.destroy()
        ctrl = null
        ctrl = createCloudConfigCtrl(true)
        queriedCodes.clear()
        engineCallbacks.clear()
        oaaCallbacks.clear()
        unitCallbacks.clear()
        pairCallbacks.clear()
        configUpdateLatch = null
        updateProgress = 0
        publishTable.clear()
        configCodes.clear()

        LogUtil.info("UnitConfigMdpClient", "reset success")
    }

    /**
     * Pausing maps directly onto disabling the controller's interval requests.
     */
    override fun setPaused(toPause: Boolean) {
        ctrl?.disableIntervalTime(toPause)
    }

    /**
     * Switches the current controller to gateway updates and random-time requests; no session
     * state is touched.
     */
    override fun cancel() {
        ctrl?.apply {
            setGatewayUpdate(true)
            setEnableRandomTimeRequest(true)
        }
    }

    override suspend fun processBatch(
        updateList: List<UnitPublishRecord>,
        waitForAllCallbacks: Boolean,
        updateAdd: (UnitPublishRecord, CloudConfig?, Throwable?) -> Unit
    ): List<UnitPublishRecord> {
        // Used for the elapsed-time figures in the completion and timeout logs.
        val startTime = System.currentTimeMillis()

        // An empty input returns an empty list without touching the controller.
        if (updateList.isEmpty()) {
            LogUtil.debug("UnitConfigMdpClient", "updateConfigFromList: listToUpdate is empty")
            return emptyList()
        }

        // 1. 将列表分成配置项和非配置项两个列表
        val configUnits = updateList.filter { it.configCode.isNotEmpty() }
        // Records without a config code are never queried, yet they are still returned in the
        // result.
        val nonConfigUnits = updateList.filter { it.configCode.isEmpty() }

        // 2. 初始化结果列表，非配置项在结束时追加
        val result = CopyOnWriteArrayList<UnitPublishRecord>()
        // addIfAbsent keeps a second call from duplicating entries, which matters when a timeout
        // and a late completion both finalize; the live list is returned, so callbacks that arrive
        // later can still add to it.
        val finalizeConfigUpdate: () -> List<UnitPublishRecord> = {
            nonConfigUnits.forEach { result.addIfAbsent(it) }
            result
        }

        // 3. 如果没有配置项，直接返回非配置项列表
        if (configUnits.isEmpty()) {
            return finalizeConfigUpdate()
        }

        // 4. 使用 AtomicInteger 跟踪异步回调完成情况
        val completedCount = AtomicInteger(0)

        // 5. 创建一个 CompletableDeferred，用于等待所有回调完成
        val allCompleted = CompletableDeferred<List<UnitPublishRecord>>()

        // 6. 定义统一的完成检查逻辑
        val checkCompletion: (UnitPublishRecord) -> Unit = { unit ->
            result.addIfAbsent(unit)
            val completed = completedCount.incrementAndGet()
            LogUtil.debug("UnitConfigMdpClient", "updateConfigFromList: config callback completed $completed/${configUnits.size}")

            // 6.2 当所有回调都完成时，完成 CompletableDeferred
            if (completed >= configUnits.size) {
                // Uses >= because duplicate records each add to the count while addIfAbsent keeps
                // only one copy in the result. With three config records, the third call completes
                // the deferred; later calls to complete do nothing.
                val costTime = System.currentTimeMillis() - startTime
                LogUtil.info("UnitConfigMdpClient", "updateConfigFromList: all configs completed, elapsed ${costTime}ms, updated ${result.size}")
                allCompleted.complete(finalizeConfigUpdate())
            }
        }

        // 7. 遍历配置项列表, 对于每个项，发起网络请求并设置回调
        configUnits.forEach { unit ->
            val type = unit.unitType
            // Engine and default records count as complete inside their result callback. OAA and
            // OAP records count as soon as their query is issued, so their updateAdd may arrive
            // after completion. For example, with one OAA record and one engine record, the OAA
            // record counts 1 at once and the engine emission counts 2.
            when {
                // 7.1 引擎配置项
                UnitType.isEngine(type) -> {
                    val engineCallback: (NearXEngineConfig?, Throwable?) -> Unit = { config, e ->
                        val cloudConfig = config?.let {
                            // CloudConfig types used here: 1 for engine, 2 for OAA, 3 for OAP, 4
                            // for group and 5 for every other type.
                            CloudConfig(1, file = it.getAIFile(), unitPublish = it.getUnitPublish())
                        }
                        updateAdd(unit, cloudConfig, e)
                        checkCompletion(unit)
                    }
                    // The callback is stored before the subscription check, so for a code already
                    // subscribed, completion waits for another emission from the existing
                    // subscription, or else the 15 s timeout ends the wait.
                    engineCallbacks[unit.configCode] = engineCallback
                    if (!queriedCodes.contains(unit.configCode)) {
                        // Results are delivered on the io scheduler; a null controller skips the
                        // query but the code is still marked as queried.
                        ctrl?.create(EngineConfigSource::class.java, unit.configCode, 1)?.data
                            ?.observeOn(Scheduler.io())?.subscribe({
                                LogUtil.info("UnitConfigMdpClient", "queryEngineConfig success. ${unit.configCode}")
                                // 检查是否有 engineCallbacks
                                engineCallbacks[unit.configCode]?.invoke(it, null)
                            }, { throwable ->
                                LogUtil.info(
                                    "UnitConfigMdpClient",
                                    "queryEngineConfig fail. ${unit.configCode} -> ${throwable::class.java.simpleName}: ${throwable.message}"
                                )
                                // 检查是否有 engineCallbacks
                                engineCallbacks[unit.configCode]?.invoke(null, throwable)
                            })
                        queriedCodes.add(unit.configCode)
                    }
                }
                // 7.2 OAA 配置项
                UnitType.isOaa(type) -> {
                    // This callback reports through updateAdd only; the completion count is taken
                    // right after the query is issued.
                    val oaaCallback: (NearXOaaConfig?, Throwable?) -> Unit = { config, e ->
                        val cloudConfig = config?.let {
                            CloudConfig(2, file = it.getAIFile(), unitPublish = it.getOaaPublish())
                        }
                        updateAdd(unit, cloudConfig, e)
                    }
                    oaaCallbacks[unit.configCode] = oaaCallback
                    if (!queriedCodes.contains(unit.configCode)) {
                        ctrl?.create(OaaConfigSource::class.java, unit.configCode, 1)?.data
                            ?.observeOn(Scheduler.io())?.subscribe({
                                LogUtil.info("UnitConfigMdpClient", "queryOaaConfig success. ${unit.configCode}")
                                oaaCallbacks[unit.configCode]?.invoke(it, null)
                            }, { throwable ->
                                LogUtil.info(
                                    "UnitConfigMdpClient",
                                    "queryOaaConfig fail. ${unit.configCode} -> ${throwable::class.java.simpleName}: ${throwable.message}"
                                )
                                oaaCallbacks[unit.configCode]?.invoke(null, throwable)
                            })
                        queriedCodes.add(unit.configCode)
                    }
                    checkCompletion(unit)
                }
                // 7.3 OAP 配置项
                UnitType.isOap(type) -> {
                    // queryUnit replaces any earlier callback for this code and subscribes only
                    // once.
                    queryUnit(unit.configCode) { filePath, e ->
                        val cloudConfig = filePath?.let {
                            CloudConfig(3, filepath = it)
                        }
                        updateAdd(unit, cloudConfig, e)
                    }
                    checkCompletion(unit)
                }
                // 7.4 默认配置项（包括 UnitType.isGroup 和 else 分支）
                else -> {
                    queryUnit(unit.configCode) { filePath, e ->
                        val cloudConfig = filePath?.let {
                            // The type is read inside the callback but is the same value captured
                            // for this record.
                            val cloudConfigType = if (UnitType.isGroup(type)) 4 else 5
                            CloudConfig(cloudConfigType, filepath = it)
                        }
                        updateAdd(unit, cloudConfig, e)
                        checkCompletion(unit)
                    }
                }
            }
        }

        // When waiting, the call suspends up to 15000 ms and on timeout returns whatever has
        // completed plus the non-config records. Without waiting, the result usually holds only
        // the non-config, OAA and OAP records.
        return if (waitForAllCallbacks) {
            // 9. 等待所有回调完成（带超时）
            withTimeoutOrNull(15000) {
                allCompleted.await()
            } ?: run {
                val costTime = System.currentTimeMillis() - startTime
                LogUtil.warn("UnitConfigMdpClient", "updateConfigFromList: timeout after 15000ms, completed ${completedCount.get()}/${configUnits.size}, elapsed ${costTime}ms")
                finalizeConfigUpdate() // 超时返回当前结果
            }
        } else {
            // 10. 不等待回调完成，直接返回
            LogUtil.debug("UnitConfigMdpClient", "updateConfigFromList: waitForAllCallbacks=false, returning immediately without waiting")
            finalizeConfigUpdate()
        }
    }

    /**
     * Prefers the cached publish table and copies it into new UnitPublishRecord instances;
     * otherwise it fetches the table remotely.
     */
    override suspend fun loadPending(): List<UnitPublishRecord>? {
        // 使用内存中的 publishTable
        val optimizedTable: ArrayList<UnitPublishRecord>? = if (publishTable.isNotEmpty()) {
            // 内存中有缓存数据，直接使用
            ArrayList(publishTable.map { publish ->
                UnitPublishRecord(
                    publish.unitType,
                    publish.publishVersion,
                    publish.unitId,
                    publish.configCode
                )
            })
        } else {
            // Logs straight to Log.i when the log level is 4 or lower.
            if (LogUtil.logLevel <= 4) Log.i("RensaLia-UnitConfigMdpClient", "getPublishTable from the remote")
            // 内存中没有数据，从远程获取
            if (ctrl == null) {
                LogUtil.info("UnitConfigMdpClient", "getPublishTable from the remote, but cloudConfig is null")
            }

            // With a null controller the observable is null and the continuation never resumes, so
            // the 10 s timeout makes configList null and the method returns null.
            val configList = withTimeoutOrNull(10_000L) {
                suspendCancellableCoroutine<List<PublishRecord>?> { continuation ->
                    val observable: Observable<List<PublishRecord>>? = ctrl?.from("rensalia_global_publish_table")?.observableList(PublishRecord::class.java)
                    observable?.observeOn(Scheduler.io())?.subscribe(
                        { list ->
                            LogUtil.info("UnitConfigMdpClient", "updatePublishTable success. size = ${list.size}")
                            // The caller resumes before the cache is refilled, and the cache is
                            // replaced as a whole; later emissions still refresh the cache
                            // although the resume no longer takes effect.
                            continuation.resumeIfActive(this@UnitConfigMdpClient, list)
                            publishTable.clear()
                            publishTable.addAll(list)
                        },
                        { error ->
                            LogUtil.info("UnitConfigMdpClient", "updatePublishTable fail. ${error.message}")
                            // An error resumes with null, so loadPending returns null rather than
                            // throwing.
                            continuation.resumeIfActive(this@UnitConfigMdpClient, null)
                        }
                    )
                }
            }

            configList?.let { configs ->
                ArrayList(configs.map { config ->
                    UnitPublishRecord(
                        config.unitType,
                        config.publishVersion,
                        config.unitId,
                        config.configCode
                    )
                })
            }
        }

        optimizedTable?.let {
            // Equality comes from UnitPublishRecord's equals; duplicates are only logged with
            // their counts, and the list is returned unchanged.
            if (it.size == it.toSet().size) return@let
            LogUtil.warn("UnitConfigMdpClient", "updatePublishTableSync, deploy same unitId")
            LogUtil.warn(
                "UnitConfigMdpClient",
                "updatePublishTableSync, same unitId is ${it.groupingBy { t -> t }.eachCount().filter { r -> r.value > 1 }}"
            )
        }

        return optimizedTable
    }

    /**
     * The codes are merged into the controller, and the local list used by waitFor is replaced.
     */
    override fun setItems(configCodes: List<String>) {
        LogUtil.info("UnitConfigMdpClient", "initConfigUpdateSession with: $configCodes")
        ctrl?.mergeConfigs(configCodes.toMutableList())
        this.configCodes.clear()
        this.configCodes.addAll(configCodes)
    }

    /**
     * A null latch means no wait at all; an interrupt or other throwable during the wait is logged
     * and the result is still computed.
     */
    override fun waitFor(timeoutMillis: Long): Boolean {
        try {
            LogUtil.debug("UnitConfigMdpClient", "waitConfigUpdated start")
            configUpdateLatch?.await(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (throwable: Throwable) {
            LogUtil.error("UnitConfigMdpClient", "count down latch await exception: ${throwable.message}")
        }

        var success = false
        // Success requires progress 100 and every session code to have a version other than
        // Int.MIN_VALUE; with no session codes and progress 100, none() yields true.
        if (updateProgress < 100) {
            LogUtil.info("UnitConfigMdpClient", "update config timeout: $timeoutMillis")
        } else {
            success = configCodes.none { item ->
                (ctrl?.configCodeVersion(item))?.second == Int.MIN_VALUE
            }
        }
        if (success) {
            // 记录configCodes下载成功后的公共表version
            val versionPair = ctrl?.configCodeVersion("rensalia_global_publish_table")
            versionPair?.let { (_, version) ->
                CommonUnitStore.commonRW.checkKey(version, "mdp_global_talble_version")
            }
        }

        LogUtil.debug("UnitConfigMdpClient", "waitConfigUpdated end fullSuccess:$success")
        // Clearing the latch ends the session, so later observer events are dropped.
        configUpdateLatch = null
        return success
    }

    /**
     * The latch and the cleared status are set before checkUpdate, so status events fired during
     * that call already reach notifyUpdateProgress. Returns true only when checkUpdate reports
     * true and the status it produced is StartImmediately.
     */
    override fun setProgressListener(progressCallback: (Int) -> Unit): Boolean {
        configUpdateLatch = CountDownLatch(1)
        this.progressCallback = progressCallback
        checkUpdateStatus = null
        val checkUpdate = ctrl?.checkUpdate() == true
        updateProgress = 0
        LogUtil.info("UnitConfigMdpClient", "checkUpdate $checkUpdate, status: $checkUpdateStatus")
        return checkUpdate && checkUpdateStatus == CheckUpdateStatus.StartImmediately
    }

    private fun createCloudConfigCtrl(isReset: Boolean): TangramConfigCtrl {
        // 创建TangramConfigCtrl
        val region: String = if (SystemPropertiesCompat.getBoolean("benchmark.aisubsystem.env")) {
            // In the benchmark environment the region comes from a system property; otherwise from
            // Utils.resolveRegion.
            SystemPropertiesCompat.get("persist.sys.oplus.region", "")
        } else {
            Utils.resolveRegion()
        }
        val settingVersion = "${region}_16.1.21"
        val settingList: String =
            commonStore.getString("ai::update::region_version_info", "") ?: ""
        // If the stored string lacks the current region-suffixed value, it is overwritten with
        // that value alone rather than appended; otherwise the stored string is sent unchanged.
        if (!settingList.contains(settingVersion)) {
            commonStore.putString("ai::update::region_version_info", settingVersion)
            cloudParams["region_version_info"] = settingVersion
        } else {
            cloudParams["region_version_info"] = settingList
        }

        LogUtil.info(
            "UnitConfigMdpClient",
            "init region = ${region}, regionVersion = " + cloudParams["region_version_info"]
        )

        val builder = TangramConfigCtrl.Builder()
            .apiEnv(Env.RELEASE)

        // 获取adg配置
        val adg = if (SystemPropertiesCompat.getBoolean("benchmark.aisubsystem.env") &&
            SystemPropertiesCompat.getBoolean("benchmark.aisubsystem.cloudconfig.gray")
        ) {
            // The gray benchmark setup takes the group id from a property, defaulting to 2000.
            val benchmarkAdg = SystemPropertiesCompat.getInt("benchmark.aisubsystem.cloudconfig.gray.adg", 2000)
            LogUtil.info("UnitConfigMdpClient", "adg benchmark = $benchmarkAdg")
            benchmarkAdg
        } else {
            val adgStore = OKVRW.getRW("common")
            // -1 means no id has been stored: a random id from 0 to 9999 is drawn once and saved,
            // so it stays the same across restarts.
            var localAdg = adgStore.getInt("mdp_adg_id", -1)
            if (localAdg == -1) {
                localAdg = (0 until 10000).random(Random)
                adgStore.checkKey(localAdg, "mdp_adg_id")
            }
            LogUtil.info("UnitConfigMdpClient", "adg = $localAdg")
            localAdg
        }

        builder.setBuildInfo(
            ApkBuildInfo(
                "",
                "",
                region,
                adg,
                cloudParams
            )
        )
        if (LogUtil.devMode && AppStatusOwner.isDomestic()) {
            builder.logLevel(
                LogLevel.LEVEL_VERBOSE
            )
        }

        // The publish table is a default config, so every update request includes it.
        builder.setDefaultConfigs(arrayListOf("rensalia_global_publish_table"))

        builder.areaHost(DynamicAreaHost())

        builder.updateCallback(object : AbsConfigUpdateOberver() {
            // Holds the id of the thread allowed to forward progress, or -1 when no thread has
            // claimed it.
            private val updatingTid = AtomicInteger(-1)
            override fun onCheckUpdateStatus(status: CheckUpdateStatus) {
                super.onCheckUpdateStatus(status)
                this@UnitConfigMdpClient.checkUpdateStatus = status
                // Any status other than StartImmediately ends the session at once through the
                // fast-fail branch with progress 100.
                if (status != CheckUpdateStatus.StartImmediately) {
                    LogUtil.warn("UnitConfigMdpClient", "onCheckUpdateStatus, status: ${this@UnitConfigMdpClient.checkUpdateStatus}")
                    notifyUpdateProgress(status, 100)
                }
            }

            override fun onConfigUpdateProgress(
                checkupdateInfo: CheckupdateInfo,
                configVersionInfo: ConfigVersionInfo
            ) {
                super.onConfigUpdateProgress(checkupdateInfo, configVersionInfo)
                val list = checkupdateInfo.getReqUpdateList()
                val currentThreadId = Process.myTid()

                val progress = checkupdateInfo.getProgress()

                //多线程安全判断
                if (list.contains("rensalia_global_publish_table") && list.size > 1) {
                    //更新列表包含公共表，且不止公共表
                    updatingTid.compareAndSet(
                        -1,
                        currentThreadId
                    ) //首次更新公共表，当前线程记录到updatingTid中
                }

                // A thread claims ownership only when its request list holds the publish table and
                // at least one more code. For example, thread 10 with [table, a] claims and
                // forwards 40 and then 100, releasing at 100, while thread 11 with [b] returns
                // early.
                if (updatingTid.get() == currentThreadId) {
                    //如果当前线程和updatingTid一样，可以直接进入，保证仅有一个线程进入
                    if (progress == 100) {
                        updatingTid.set(-1)
                    }
                    // Before any setProgressListener call the status is null and nothing is
                    // forwarded.
                    val checkUpdateStatus = this@UnitConfigMdpClient.checkUpdateStatus
                    if (checkUpdateStatus != null) {
                        // 统一处理进度通知
                        notifyUpdateProgress(checkUpdateStatus, progress)
                    }
                } else {
                    return
                }
            }
        })

        // Zeroing the success time turns off both random requests and gateway update below.
        if (CommonUnitStore.isAppProtocolChanged()) {
            // 清除配置更新成功时间戳
            CommonUnitStore.commonRW.putLong("config_update_success_time", 0L)
        }

        // Random-time requests and gateway update both depend on the same condition: an update has
        // succeeded before.
        val enableRandomRequest = CommonUnitStore.getConfigUpdateSuccessTime() > 0L
        val otaChanged = CommonUnitStore.isOtaVersionChange()
        val isRegionChange = CommonUnitStore.isRegionChange()
        val enableGatewayUpdate = CommonUnitStore.getConfigUpdateSuccessTime() > 0L
        LogUtil.info(
            "UnitConfigMdpClient",
            "otaChanged: $otaChanged, isRegionChange: $isRegionChange, enableGatewayUpdate: $enableGatewayUpdate"
        )
        // 未发生OTA升级/Region变化且已有成功更新记录时, 开启网关更新
        val useGatewayUpdate = !otaChanged && !isRegionChange && enableGatewayUpdate
        // Gateway update is used only without an OTA or region change and after an earlier
        // success.
        if (useGatewayUpdate) {
            LogUtil.info("UnitConfigMdpClient", "has update config, open gateway update")
            builder.setGatewayUpdate()
        }

        // Routes controller logging through the level overrides above.
        builder.logHook(this@UnitConfigMdpClient)

        // Tracking is initialised again on every controller build, reset included.
        TrackApi.StaticConfig.Builder(region).apply {
            debug = true
            multiProcess = true
            enableUploadProcess = true
            logHook = LogFilter()
        }.let {
            TrackApi.StaticConfig(it)
        }.also {
            TrackApi.staticInit(contextLazy.value as Application, it)
        }

        // Only the duid is supplied; the other ids are returned empty.
        builder.setProvider(object : IIdProvider {
            override fun getDuid(): String {
                return DeviceUtil.getDuid(contextLazy.value)
            }

            override fun getOuid(): String {
                return ""
            }

            override fun getGuid(): String {
                return ""
            }

            override fun getImei(): String {
                return ""
            }
        })

        // After build, random-time requests follow the earlier-success check, and interval time is
        // disabled on reset or when gateway update is not used.
        return builder.productId("mdp_1682")
            .configDir(contextLazy.value.cacheDir.absolutePath)
            .build(contextLazy.value).apply {
            setEnableRandomTimeRequest(enableRandomRequest)
            disableIntervalTime(isReset || !useGatewayUpdate)
        }
    }

    /**
     * The callback is always replaced, but a subscription is created only once per code until
     * reset; the code is marked even when the controller is null.
     */
    private fun queryUnit(code: String, config: (String?, Throwable?) -> Unit) {
        unitCallbacks[code] = config
        if (queriedCodes.contains(code)) return

        // This uses type 2 and file observation without observeOn, and it passes on the absolute
        // path of the delivered file.
        ctrl?.create(FileSource::class.java, code, 2)?.observeFile()
            ?.subscribe({
                LogUtil.info("UnitConfigMdpClient", "queryUnitConfig success. $code")
                unitCallbacks[code]?.invoke(it.absolutePath, null)
            }, { e ->
                LogUtil.info(
                    "UnitConfigMdpClient",
                    "queryUnitConfig fail. $code -> ${e::class.java.simpleName}: ${e.message}"
                )
                unitCallbacks[code]?.invoke(null, e)
            })
        queriedCodes.add(code)
    }

    /**
     * A missing or Int.MIN_VALUE version starts checkUpdate and returns false; otherwise the
     * result depends on whether a positive version was stored.
     */
    private fun checkGlobalTableVersion(): Boolean {
        val mdpVersion = ctrl?.configCodeVersion("rensalia_global_publish_table")?.second
        if (mdpVersion != null && mdpVersion != Integer.MIN_VALUE) {
            // 存在间接缓存的version时表示公共表已更新
            if (CommonUnitStore.commonRW.getInt("mdp_global_talble_version", -1) > 0) {
                LogUtil.info("UnitConfigMdpClient", "checkGlobalTableVersion the table has updated")
                return true
            }
            return false
        }
        LogUtil.info("UnitConfigMdpClient", "checkGlobalTableVersion the table not update, call checkUpdate")
        ctrl?.checkUpdate()
        return false
    }

    /**
     * Outside a session events are ignored. StartImmediately records and forwards the progress,
     * releasing the latch at 100; any other status forces 100 and releases the latch, so waitFor
     * moves on to its version check.
     */
    private fun notifyUpdateProgress(checkUpdateStatus: CheckUpdateStatus, progress: Int) {
        if (configUpdateLatch == null) {
            LogUtil.warn("UnitConfigMdpClient", "not currently in an update session, return")
            return
        }

        if (checkUpdateStatus == CheckUpdateStatus.StartImmediately) {
            updateProgress = progress
            if (progress == 100) {
                LogUtil.info("UnitConfigMdpClient", "config updated success")
                configUpdateLatch?.countDown()
            }
            progressCallback?.invoke(progress)
        } else {
            LogUtil.warn("UnitConfigMdpClient", "config updated fast failed")
            updateProgress = 100
            configUpdateLatch?.countDown()
            progressCallback?.invoke(updateProgress)
        }
    }
}
