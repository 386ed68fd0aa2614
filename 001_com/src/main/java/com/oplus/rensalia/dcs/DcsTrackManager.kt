/*
 * Collects analytics events, filters and samples them, and sends whatever survives to OplusTrack
 * on the TRACK coroutine scope. Each typed track method launches a coroutine and reads its own
 * section of the volatile config, using hard-coded defaults when a section is missing. Some
 * methods also drop demo or blacklisted callers. Each then asks shouldSample, and survivors go to
 * onTrack, which checks isReportable and calls trackCommon. trackCommon, trackSchedule and
 * onLazyTrack send only while both enabled and ready are true, so events that arrive earlier are
 * lost, not queued. Deterministic sampling uses a seed kept in the "common" key-value store and a
 * result cache shared through StringHasher.
 */
package com.oplus.rensalia.dcs

import android.content.Context
import android.util.Log
import app.unit.config.TrackConfig
import com.oplus.rensalia.base.loader.ConfigLoaderUtils
import com.oplus.rensalia.base.thread.TrackThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.third.dcs.data.AppRunningDurationTrack
import com.oplus.rensalia.third.dcs.data.AutoUpdateSwitchTrack
import com.oplus.rensalia.third.dcs.data.CallerBindDurationTrack
import com.oplus.rensalia.third.dcs.data.ITrackData
import com.oplus.rensalia.third.dcs.data.ProcErrorTrack
import com.oplus.rensalia.third.dcs.data.UnitCheckTrack
import com.oplus.rensalia.third.dcs.data.UnitConfigFetchTrack
import com.oplus.rensalia.third.dcs.data.UnitConfigUpgradeTrack
import com.oplus.rensalia.third.dcs.data.UnitFileDownloadTrack
import com.oplus.rensalia.third.dcs.data.UnitInferFlowTrack
import com.oplus.rensalia.third.dcs.data.UnitLoadTrack
import com.oplus.rensalia.third.dcs.data.UnitProcHighTrack
import com.oplus.rensalia.third.dcs.data.UnitRunningDurationTrack
import com.oplus.rensalia.third.dcs.data.UnitStorageTrack
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.statistics.OplusTrack
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.hash.StringHasher
import track.quality.ScheduleTrackData
import tracking.TrackDataSink
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * DCS 统计管理器
 *
 * 负责处理 RensaLia 相关的 DCS 打点统计事件上报。
 *
 * **上报特性**：
 * - 使用 OplusTrack SDK 进行目标中心的事件上报
 * - 使用独立协程调度器（TRACK dispatcher）执行异步上报
 *
 * **适用场景**：
 * - unit_load：单元加载事件
 * - unit_file_download：文件下载事件
 * - caller_bind_duration：调用方绑定时长
 */
class DcsTrackManager : KoinComponent, TrackDataSink {
    /** 当前加载的 DCS 打点配置 */
    @Volatile var config: TrackConfig? = null
    /**
     * The store is opened lazily on first use of userSeed; in this class it is only used to read
     * and write the sampling seed.
     */
    private val userStore: KeyValueStore by lazy {
        OKVRW.getRW("common")
    }
    /**
     * Resolved once per instance. A non-blank stored value is reused; otherwise a random UUID is
     * generated and written back under KEY_USER_SEED. Later instances reading the same store
     * therefore get the same seed, and mode-1 sampling decisions stay stable for that user.
     */
    private val userSeed by lazy {
        userStore.getString(KEY_USER_SEED,null).let {
            if (it == null || it.isBlank()) {
                UUID.randomUUID().toString().also {
                    userStore.putString(KEY_USER_SEED, it)
                }
            } else {
                it
            }
        }
    }
    /**
     * 是否开启上报
     *
     * 默认为 true，开启上报。
     */
    var enabled: Boolean = true
    /**
     * Starts false. While it is false, trackCommon, trackSchedule and onLazyTrack send nothing and
     * the event is lost rather than buffered. Filtering and sampling still run before that check,
     * so a dropped event has already used up its sampling decision.
     */
    var ready = false;
    /** 应用上下文，通过 Koin 懒加载获取，用于 OplusTrack SDK 调用 */
    val context: Context by inject()

    /**
     * 初始化 DCS track 配置
     */
    init {
        // The config is loaded synchronously during construction, so whoever first creates the
        // instance pays the logged cost. If the loader yields null, every track method falls back
        // to its built-in defaults.
        val startTime = System.currentTimeMillis()
        val trackConfig = ConfigLoaderUtils.getNewestConfig("dcs_track_config", TrackConfig::class.java)
        LogUtil.info(TAG, "loadDcsTrackConfig: cost = ${System.currentTimeMillis() - startTime} ms")
        config = trackConfig
    }


    /**
     * 上报通用统计事件
     *
     * 负责实际的 OplusTrack SDK 调用。
     *
     * **必要条件检查**：
     * - enabled 为 true（上报开关打开）
     * - ready 为 true
     * 只有同时满足上述条件，才会真正进行上报。
     *
     * @param tag 事件分类标识
     * @param eventId 事件名称
     * @param map 事件参数键值对
     */
    internal fun trackCommon(
        tag: String,
        eventId: String,
        map: Map<String, String>
    ) {
        // Both flags are read when the event is sent, not when it was enqueued. An event launched
        // while ready was false is still sent if ready became true before its coroutine reached
        // this check.
        if (enabled && ready) {
            OplusTrack.onCommon(context, TRACK_APP_ID, tag, eventId, map)
        }
    }


    override fun trackUnitStorage(
        data: UnitStorageTrack,
    ) {
        // The work moves to the TRACK scope so the caller returns immediately; the data object is
        // only read later, inside the coroutine.
        TrackThreadScope.TRACK.launch {
            val trackData = data
            // The local val shadows the field and captures one snapshot of the section, so the
            // enabled flag and the rates below all come from the same config object.
            val config = config?.unitStorageConfig
            // Only an explicit false disables the event. A missing section or a null flag lets the
            // event through.
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackUnitStorage disabled by config")
                return@launch
            }
            // With a default of 100, roughly one event in 100 is reported when no rate is
            // configured. The event key passed to shouldSample only affects mode-1 hashing and the
            // cache key.
            val sampleRate = config?.sampleRate ?: 100
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_storage")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitStorage, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitStorage, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackProcError(
        data: ProcErrorTrack,
    ) {
        TrackThreadScope.TRACK.launch {
            val config = config?.procErrorConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackEventProcError disabled by config")
                return@launch
            }
            // The default of 1 reports every proc error, because shouldSample keeps everything at
            // rates of 1 or less.
            val sampleRate = config?.sampleRate ?: 1
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "proc_error")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackEventProcError, data: ${data.getParams()}")
                }

                onTrack(data)
            } else {
                LogUtil.debug(TAG, "trackEventProcError, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackUnitRunningDuration(
        data: UnitRunningDurationTrack,
    ) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            val config = config?.unitRunningDurationConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackUnitRunning disabled by config")
                return@launch
            }
            // The default of 1000 keeps roughly one running-duration event in a thousand.
            val sampleRate = config?.sampleRate ?: 1000
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_running_duration")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitRunning, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitRunning, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackCallerBindDuration(
        data: CallerBindDurationTrack,
    ) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            val config = config?.callerBindConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackCallerBind disabled by config")
                return@launch
            }
            val sampleRate = config?.sampleRate ?: 100
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "caller_bind_duration")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackCallerBind, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackCallerBind, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackUnitProcHigh(
        data: UnitProcHighTrack,
    ) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            // The demo and blacklist filters run before any config is read, so they apply even
            // when the config or its section is absent.
            if (isDemoCaller(trackData.callPackageName)) {
                LogUtil.debug(
                    TAG,
                    "trackUnitProcHigh, data is filtered because caller is demo: ${trackData.callPackageName}"
                )
                return@launch
            }
            if (isCallerFilteredByConfig(trackData.callPackageName)) {
                LogUtil.debug(TAG, "trackUnitProcHigh, data is filtered by config for caller: ${trackData.callPackageName}")
                return@launch
            }
            // This method has no enabled check, so only the caller filters and sampling can stop
            // the event; the default rate of 1000 keeps about one in a thousand.
            val config = config?.unitProcHighConfig
            val sampleRate = config?.sampleRate ?: 1000
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_proc_high")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitProcHigh, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitProcHigh, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackAppRunningDuration(
        data: AppRunningDurationTrack,
    ) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            // A missing section or a missing flag counts as enabled, which is the same outcome as
            // the enabled == false checks in the other methods.
            val appRunningEnabled = config?.appRunningConfig?.enabled ?: true
            if (!appRunningEnabled) {
                LogUtil.debug(TAG, "trackAppRunning disabled by config")
                return@launch
            }
            val sampleRate = config?.appRunningConfig?.sampleRate ?: 100
            val sampleMode = config?.appRunningConfig?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "app_running_duration")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackAppRunning, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackAppRunning, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }


    /**
     * Bypasses isReportable, the caller filters, the config and sampling. Only the enabled and
     * ready flags inside trackCommon still apply.
     */
    override fun trackEvent(logTag: String, eventId: String, data: Map<String, String>) {
        TrackThreadScope.TRACK.launch {
            trackCommon(logTag, eventId, data)
        }
    }

    override fun trackUnitInferFlow(data: UnitInferFlowTrack) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            if (isDemoCaller(trackData.callPackageName)) {
                LogUtil.debug(
                    TAG,
                    "trackUnitInferFlow, data is filtered because caller is demo: ${trackData.callPackageName}"
                )
                return@launch
            }
            if (isCallerFilteredByConfig(trackData.callPackageName)) {
                LogUtil.debug(TAG, "trackUnitInferFlow, data is filtered by config for caller: ${trackData.callPackageName}")
                return@launch
            }
            val config = config?.unitInferFlowConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackUnitInferFlow disabled by config")
                return@launch
            }
            val sampleRate = config?.sampleRate ?: 1
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_infer_flow")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitInferFlow, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitInferFlow, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    /**
     * 上报 UnitFileDownloadTrack 事件
     *
     * 仅当 enableSampling 为 true 时才进行采样过滤。
     */
    override fun trackUnitFileDownload(fileDownloadTrack: UnitFileDownloadTrack, enableSampling: Boolean) {
        TrackThreadScope.TRACK.launch {
            val trackData = fileDownloadTrack
            val config = config?.unitFileDownloadConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackUnitFileDownload disabled by config")
                return@launch
            }
            val sampleRate = config?.sampleRate ?: 1
            val sampleMode = config?.sampleMode ?: 0
            // When enableSampling is false the rate is ignored and every enabled event goes on.
            // The enabled switch above applies either way.
            if (enableSampling && !shouldSample(sampleRate, sampleMode, "unit_file_download")) {
                LogUtil.debug(TAG, "trackUnitFileDownload, data is filtered in sampling, rate: $sampleRate")
                return@launch
            }
            if (LogUtil.logLevel <= Log.DEBUG) {
                // Logs the object's toString, not getParams as the other methods do.
                Log.d("RensaLia-$TAG", "trackUnitFileDownload, data: $trackData")
            }

            onTrack(trackData)
        }
    }


    /**
     * 上报 UnitConfigFetchTrack 事件
     */
    override fun trackUnitConfigFetch(data: UnitConfigFetchTrack) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            val config = config?.unitConfigFetchConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackUnitConfigFetch disabled by config")
                return@launch
            }
            val sampleRate = config?.sampleRate ?: 1
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_config_fetch")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitConfigFetch, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitConfigFetch, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackAutoUpdateSwitch(data: AutoUpdateSwitchTrack) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            val config = config?.autoUpdateSwitchConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackAutoUpdateSwitch disabled by config")
                return@launch
            }
            val sampleRate = config?.sampleRate ?: 1
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "auto_update_switch_rensalia")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackAutoUpdateSwitch, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackAutoUpdateSwitch, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun onTrack(data: ITrackData){
        // Launches its own coroutine even when called from inside another track coroutine, so the
        // send happens one dispatch later. Data that fails isReportable is logged and never
        // reaches trackCommon.
        TrackThreadScope.TRACK.launch {
            if (data.isReportable()) {
                trackCommon(data.getCategory(), data.getEventName(), data.getParams())
            } else {
                LogUtil.warn(TAG, "track data [${data.getEventName()}] is illegal!")
            }
        }
    }

    override fun trackUnitCheck(data: UnitCheckTrack) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            if (isDemoCaller(trackData.callPackageName)) {
                LogUtil.debug(TAG, "trackUnitCheck, data is filtered because caller is demo: ${trackData.callPackageName}")
                return@launch
            }
            if (isCallerFilteredByConfig(trackData.callPackageName)) {
                LogUtil.debug(TAG, "trackUnitCheck, data is filtered by config for caller: ${trackData.callPackageName}")
                return@launch
            }
            val config = config?.unitCheckConfig
            val sampleRate = config?.sampleRate ?: 100
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_check")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitCheck, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitCheck, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackSchedule(
        data: ScheduleTrackData
    ) {
        TrackThreadScope.TRACK.launch {
            // Skips the caller filters, the config and sampling. It sends through the batch API
            // with a one-element list instead of onCommon, still gated by enabled and ready.
            if (data.isReportable()) {
                if (enabled && ready) {
                    OplusTrack.onCommonBatch(
                        context, TRACK_APP_ID, data.getCategory(), data.getEventName(), listOf(data.getParams()), 1
                    )
                }
            }
            else {
                LogUtil.warn(TAG, "trackBatch data [${data.getEventName()}] is illegal!")
            }
        }
    }

    override fun onLazyTrack(
        task: () -> ITrackData?
    ) {
        TrackThreadScope.TRACK.launch {
            // The task runs on the TRACK scope, not on the caller's thread. A null result is
            // dropped silently, without any log.
            val data = task()
            if (data != null) {
                if (data.isReportable()) {
                    if (enabled && ready) {
                        OplusTrack.onCommonBatch(
                            context, TRACK_APP_ID, data.getCategory(), data.getEventName(), listOf(data.getParams()), 1
                        )
                    }
                }
                else {
                    LogUtil.warn(TAG, "trackBatchAsync data [${data.getEventName()}] is illegal!")
                }
            }
        }
    }

    override fun trackUnitConfigUpgrade(
        data: UnitConfigUpgradeTrack
    ) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            val config = config?.unitConfigUpgradeConfig
            if (config?.enabled == false) {
                LogUtil.debug(TAG, "trackUnitConfigUpgrade disabled by config")
                return@launch
            }
            // The default of 5000 keeps about one config-upgrade event in 5000.
            val sampleRate = config?.sampleRate ?: 5000
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_config_upgrade")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitConfigUpgrade, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitConfigUpgrade, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    override fun trackUnitLoad(data: UnitLoadTrack) {
        TrackThreadScope.TRACK.launch {
            val trackData = data
            if (isDemoCaller(trackData.callPackageName)) {
                LogUtil.debug(TAG, "trackUnitLoad, data is filtered because caller is demo: ${trackData.callPackageName}")
                return@launch
            }
            if (isCallerFilteredByConfig(trackData.callPackageName)) {
                LogUtil.debug(TAG, "trackUnitLoad, data is filtered by config for caller: ${trackData.callPackageName}")
                return@launch
            }
            // There is no enabled check here. With the default rate of 1, every load event that
            // passes the caller filters is reported.
            val config = config?.unitLoadConfig
            val sampleRate = config?.sampleRate ?: 1
            val sampleMode = config?.sampleMode ?: 0
            if (shouldSample(sampleRate, sampleMode, "unit_load")) {
                if (LogUtil.logLevel <= Log.DEBUG) {
                    Log.d("RensaLia-$TAG", "trackUnitLoad, data: ${trackData.getParams()}")
                }

                onTrack(trackData)
            } else {
                LogUtil.debug(TAG, "trackUnitLoad, data is filtered in sampling, rate: $sampleRate")
            }

        }
    }

    /**
     * Returns true to keep the event. Mode 1 gives the same answer every time for a given seed,
     * event and rate; any other mode value, including the default 0, draws a fresh random number
     * on each call.
     */
    internal fun shouldSample(
        sampleRate: Int,
        sampleMode: Int,
        eventId: String,
    ): Boolean {
        // Reading userSeed here forces the seed to be created and stored on the very first call,
        // even when the rate makes sampling unnecessary.
        val seed = userSeed
        // Rates of 1 or less keep everything. This also keeps a zero or negative bound away from
        // nextInt and the modulo below, where it would throw.
        if (sampleRate <= 1) return true

        return if (sampleMode != 1) {
            // nextInt(sampleRate) is uniform over 0 until sampleRate, so the chance of drawing 0
            // is 1/sampleRate; a rate of 100 keeps about 1% of calls.
            Random.nextInt(sampleRate) == 0
        } else {
            // 按用户种子与事件做确定性采样，结果按 seed|event|rate 缓存
            val seedHash = StringHasher.hash(seed)
            val cacheKey = "$seedHash|$eventId|$sampleRate"
            val cache: ConcurrentHashMap<String, Boolean> = StringHasher.cache
            // Multiplication binds tighter than xor, so the event hash is scaled before it is
            // mixed with the seed hash. The 0x7fffffff mask clears the sign bit, which keeps the
            // remainder in 0 until sampleRate. A user whose mixed value gives remainder 0 always
            // reports this event at this rate; every other user never does.
            val sampled =
                ((seedHash xor StringHasher.hash(eventId) * 16777619) and 0x7fffffff) % sampleRate == 0
            // putIfAbsent returns the earlier value for the key if there is one, and null
            // otherwise; in the null case the value just stored is read back. Either way, the
            // first result stored for the key is the one returned.
            cache.putIfAbsent(cacheKey, sampled) ?: cache[cacheKey]!!
        }

    }

    internal fun isDemoCaller(callerPackage: String): Boolean {
        // A case-insensitive substring test: "com.example.DemoApp" matches, while "" or "   " does
        // not.
        return callerPackage.isNotBlank() && callerPackage.contains("demo", ignoreCase = true)
    }

    internal fun isCallerFilteredByConfig(callerPackage: String): Boolean {
        if (callerPackage.isBlank()) return false
        // A missing config or a missing list means no caller is blacklisted.
        val blackList = config?.blackListCallers ?: return false
        // Matching is exact and case-sensitive, and blank entries never match. For example, the
        // list ["com.a", ""] filters "com.a" but not "com.a.b" or "COM.A".
        return blackList.any { it.isNotBlank() && it == callerPackage }
    }
    companion object {
        /** 日志标签 */
        internal const val TAG = "DcsTrackManager"
        /**
         * A fixed key, so every instance reading the same store finds the same seed.
         */
        private const val KEY_USER_SEED = "dcs_sampling_user_seed"
        private const val TRACK_APP_ID = "YOUR_DCS_APP_ID"
    }
}
