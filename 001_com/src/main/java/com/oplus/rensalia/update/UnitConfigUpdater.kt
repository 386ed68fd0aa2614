/*
 * Turns device, schedule and push events into unit-configuration refreshes and then hands the
 * resulting download work to a download scheduler. onEvents caches the latest device-state event
 * per id in factorEventMap and routes the rest: update events go straight to updateUnitConfig,
 * while battery and screen changes, scheduled job ids, network and country changes and push
 * messages are first turned into update events. updateUnitConfig queues events in eventList and
 * lets one coroutine at a time handle the whole queue. That coroutine checks auth and network, has
 * updateHelper refresh the configuration, reports each event's download size to its listener and
 * submits files. onFail and onProgress fan results out to the listeners of the queued events.
 */
package com.oplus.rensalia.update

import android.app.job.JobInfo
import android.content.Context
import android.os.Bundle
import android.util.Log
import app.autodownload.AutoDownloadResultCollector
import app.event.AIEvent
import app.updater.BatchProcessor
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.ConfigUpdateThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.configuration.checker.IBaseUnitChecker
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.aiunit.configuration.data.base.UnitConfig
import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import com.oplus.rensalia.configuration.data.remote.UpdateUnitStore
import com.oplus.rensalia.configuration.dump.ConfigChangeLogRecorder
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.data.event.SysConfig
import com.oplus.rensalia.third.dcs.data.AcTimeUtil
import com.oplus.aiunit.update.IConfigUpdateCallback
import com.oplus.aiunit.update.IHeavyUnitsUpdateConfigProvider
import com.oplus.rensalia.update.collector.EventCollector
import com.oplus.rensalia.update.helper.UpdateHelperFactory
import com.oplus.aiunit.update.mdp.IUpdateHelper
import download.UnitScheduler
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.java.KoinJavaComponent
import dratelin.event.BatteryEvent
import dratelin.event.FreezeEvent
import dratelin.event.IdentifiedEvent
import dratelin.event.NetworkDataEvent
import dratelin.event.ScheduleEvent
import dratelin.event.ScreenEvent
import dratelin.event.SysEvent
import dratelin.event.TemperatureEvent
import dratelin.event.UpdateEvent
import tracking.TrackDataSink
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Router-backed stores are created lazily from the UnitRouter instance for this context. The
 * scheduler, downloader, heavy-unit provider, base-unit checker, batch processor and tracking sink
 * come from Koin, so the Koin graph must supply them before their first use.
 */
internal class UnitConfigUpdater(private val context: Context) : DelegateProcessor, EventSubscriber, KoinComponent,
    IConfigUpdateCallback {
    companion object {
        const val TAG = "Update.UnitConfigUpdater"

        /**
         * Lists the triggers that a scheduled job outside the fixed job ids may map back to. A
         * retry job id is built as (ordinal + 1) * 100, and onEvents reverses that; ids not in
         * this list are ignored.
         */
        private val updateEvents = arrayListOf(
            EventId.APP_INIT,
            EventId.APP_START,
            EventId.APP_CALL,
            EventId.APP_BIND,
            EventId.SETTINGS_CALL,
            EventId.SCHEDULE,
            EventId.SCREEN,
            EventId.BOOT,
            EventId.OTHER_APP_START,
            EventId.APP_AUTO_CALL,
            EventId.PRIVACY_CONFIRM,
            EventId.APP_CHECK_UPDATE,
            EventId.OPUSH
        )
    }

    private val unitRouter: UnitRouter by lazy {
        UnitRouter.getInstance(context)
    }

    private val updateStore: UpdateUnitStore by lazy {
        unitRouter.updateStore
    }

    /**
     * Holds the update events still waiting to be handled. The same list is passed to updateHelper
     * through UpdateHelperDependencies. Copy-on-write lets onEvents add entries while the update
     * coroutine iterates without a concurrent-modification error.
     */
    private val eventList: CopyOnWriteArrayList<UpdateEvent> = CopyOnWriteArrayList()
    /**
     * Events are deduplicated with equals, so an event equal to one already queued is dropped and
     * its listener gets no separate callback.
     */
    private fun addEvent(event: UpdateEvent) {
        if (!eventList.contains(event)) {
            eventList.add(event)
        }
    }

    private val localStore: LocalUnitStore by lazy {
        unitRouter.localStore
    }

    private val monitorManager: EventScheduler by inject()

    private val downloadManager: UnitScheduler by inject()

    /**
     * Keeps the latest event for each device-state id; writes and the snapshots handed to the
     * download scheduler are synchronized on the map itself.
     */
    private val factorEventMap: HashMap<EventId, AIEvent> = hashMapOf()

    private val heavyUnitsUpdateConfigProvider: IHeavyUnitsUpdateConfigProvider by inject()

    override val name: String
        get() = "ai::processor::update"

    private val unitConfigMdpClient: BatchProcessor by inject()

    private val baseUnitChecker: IBaseUnitChecker by inject()

    private val trackManager: TrackDataSink by inject()

    /**
     * Screen-off charging updates count as disabled when no update config is stored.
     */
    private fun checkScreenAvailable(): Boolean {
        return CommonUnitStore.getUpdateConfig(context)?.screenChargeEnable ?: return false
    }

    override fun observable(): Array<EventId> {
        return arrayOf(
            EventId.TEMPERATURE, EventId.BATTERY, EventId.APP_SWITCH, EventId.GAME_MODE,
            EventId.SCREEN, EventId.APP_INIT, EventId.APP_START, EventId.APP_CALL, EventId.APP_BIND,
            EventId.SETTINGS_CALL, EventId.SCHEDULE, EventId.BOOT, EventId.OTHER_APP_START, EventId.APP_AUTO_CALL,
            EventId.PRIVACY_CONFIRM, EventId.APP_CHECK_UPDATE, EventId.NETWORK, EventId.SYS_CHANGE, EventId.OPUSH
        )
    }

    private fun clearEvents() {
        eventList.clear()
    }

    /**
     * Set to true only by the caller that wins compareAndSet. Each exit path of the coroutine sets
     * it back to false, so later events can start a new run.
     */
    private val isConfigUpdating = AtomicBoolean(false)

    /**
     * While a base unit is missing the list is returned whole, so base files stay in it. Otherwise
     * every file whose unit id belongs to a base unit or one of its children is removed. Example:
     * base unit 10 with children [11, 12] removes files for 10, 11 and 12 and keeps 13.
     */
    private fun filterBaseUnitsIfNeed(fileList: List<AIFile>): List<AIFile> {
        if (baseUnitChecker.isBaseUnitMissing()) {
            LogUtil.error(TAG, "filterBaseUnitsIfNeed:base unit missing")
            return fileList
        }
        val baseUnitsFilter: List<UnitConfig> = unitRouter.getUnitTable(predicate = { baseUnitChecker.isBaseUnit(it) })
        if (baseUnitsFilter.isEmpty()) {
            LogUtil.debug(TAG, "filterBaseUnitsIfNeed:no base unit config")
            return fileList
        }
        val unitIds = mutableSetOf<Int>()
        baseUnitsFilter.forEach { unitConfig ->
            unitIds.add(unitConfig.unitId)
            unitIds.addAll(unitConfig.getChildren())
        }
        LogUtil.debug(TAG, "filterBaseUnitsIfNeed:filter ids=${unitIds.toTypedArray().contentToString()}")
        return fileList.filterNot { aiFile ->
            unitIds.contains(aiFile.unitId)
        }
    }

    /**
     * Asks the router which of the listed unit ids are legacy and drops the files with those ids;
     * the log line is written only at level 4 or lower.
     */
    private fun filterOutLegacyId(fileList: List<AIFile>): List<AIFile> {
        val legacyIdSet = unitRouter.getLegacyIdWithin(fileList.map { it.unitId })
        if (LogUtil.logLevel <= 4) {
            Log.i("RensaLia-$TAG", "filterOutLegacyId, legacyIdSet: $legacyIdSet")
        }
        return fileList.filter { !legacyIdSet.contains(it.unitId) }
    }

    /**
     * Returns null for null or empty scene names, or when every scene has local user state 1.
     * Otherwise it returns a default filter with the heavy flags set and the remaining scenes
     * under "heavy_scene_extra". Example: scenes {a, b} with a at state 1 stores ["b"].
     */
    private fun getHeavyFilter(heavySceneNames: Set<String>?): QueryFilter? {
        if (heavySceneNames.isNullOrEmpty()) {
            LogUtil.warn(TAG, "genHeavyFilter: input scenes empty")
            return null
        }
        val queryFilter = QueryFilter.default().apply {
            filterSwitchClose = true
            filterNotAutoDownload = true
            filterNotLocalLLM = true
            exemptLLMAutoDownload = true
        }
        val needDownload = heavySceneNames.filter {
            SwitchCompat.getLocalUserState(it) != 1
        }
        if (needDownload.isEmpty()) {
            LogUtil.warn(TAG, "genHeavyFilter: need download scenes empty")
            return null
        }
        // The default filter may carry no extras, so a Bundle is created before the scene array is
        // put in.
        if (queryFilter.extras == null) {
            queryFilter.extras = Bundle()
        }
        queryFilter.extras?.putStringArray(
            "heavy_scene_extra",
            needDownload.toTypedArray()
        )
        return queryFilter
    }

    /**
     * The retry delay is read in minutes; a missing or non-positive value falls back to 5.
     * Example: an event with ordinal 3 and no config gives job id 400 and a delay of 5 * 60 * 1000
     * = 300000 ms. The else branch in onEvents decodes 400 back to ordinal 3.
     */
    private fun scheduleIfAutoUpdateFail(event: UpdateEvent) {
        val scheduleDelay = CommonUnitStore.getUpdateConfig(context)?.configFailRetryDelay?.takeIf {
            it > 0
        } ?: 5
        LogUtil.debug(TAG, "scheduleIfAutoUpdateFail because of event:$event delay:$scheduleDelay")
        scheduleUpdate((event.eventId.ordinal + 1) * 100, scheduleDelay * 60L * 1000L)
    }

    private fun scheduleUpdate(
        jobId: Int,
        delay: Long,
        replace: Boolean = false,
        jobCustomCondition: ((JobInfo.Builder) -> Unit)? = null
    ) {
        monitorManager.scheduleJob(jobId, delay, replace, jobCustomCondition)
    }

    /**
     * Every call queues its event first, so an event that arrives during a run can still be
     * handled by that run if it is added before the size loop takes its snapshot.
     */
    private fun updateUnitConfig(event: UpdateEvent) {
        addEvent(event)
        // 已有配置更新在执行时，仅记录事件
        if (!isConfigUpdating.compareAndSet(false, true)) {
            LogUtil.warn(TAG, "updateUnitConfig skip $event by running")
            return
        }
        ConfigUpdateThreadScope.CONFIG_UPDATE_WORK.launch {
            LogUtil.debug(TAG, "updateUnitConfig $event")
            // Without auth, onFail(400) notifies every queued listener and empties the queue. The
            // flag is released and the result is tracked with code 0.
            if (!AppStatusOwner.isAuthAvailable()) {
                onFail(400)
                isConfigUpdating.set(false)
                AutoDownloadResultCollector.trackAutoDownloadResult(
                    0,
                    System.currentTimeMillis(),
                    updateStore.getUnitDownloadSuccessTime(),
                    trackManager
                )
                return@launch
            }
            // Without network, listeners get 401 through onFail, the flag is released and the
            // result is tracked with code 20.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                onFail(401)
                val needAutoEvent = eventList.find { it.isNotCallEvent() }
                if (needAutoEvent != null) {
                    scheduleIfAutoUpdateFail(needAutoEvent)
                }
                isConfigUpdating.set(false)
                AutoDownloadResultCollector.trackAutoDownloadResult(
                    20,
                    System.currentTimeMillis(),
                    updateStore.getUnitDownloadSuccessTime(),
                    trackManager
                )
                return@launch
            }
            // The helper's configuration refresh runs before the file queries below.
            updateHelper.updateConfigIfNeeded(event)

            var firstNeedAutoDownloadEvent: UpdateEvent? = null
            var filesNeedToDownloadForFirstEvent: List<AIFile> = emptyList()
            var firstNeedAutoDownloadFilesSize = 0L
            // Each queued event reuses its filter or stores a new default one on the event.
            // Call-triggered events keep switched-off units, because filterSwitchClose is false
            // for them. Automatic events also drop local LLM, LLM-attached and non-auto-download
            // units unless the LLM auto-download switch reads 1.
            eventList.forEach { e ->
                val queryFilter = e.queryFilter ?: QueryFilter.default().also { filter -> e.queryFilter = filter }
                queryFilter.filterSwitchClose = e.isNotCallEvent()
                if (e.isNotCallEvent() && SwitchCompat.getLocalLLMAutoDownloadSwitch(-1) != 1) {
                    queryFilter.filterLocalLLM = true
                    queryFilter.filterAttachLocalLLM = true
                    queryFilter.filterNotAutoDownload = true
                }
                val allNeedDownloadFiles: List<AIFile> = filterBaseUnitsIfNeed(
                    filterOutLegacyId(unitRouter.allNeedDownloadFilesByScene(e.sceneName, queryFilter))
                )
                // The sum of all file sizes is what the event's listener receives, 0 when nothing
                // needs downloading.
                val needAutoDownloadFilesSize = allNeedDownloadFiles.sumOf {
                    it.fileSize
                }
                // Only the first listed automatic event with a positive total is kept, and only when
                // the triggering event is automatic; later events still get their own size through the
                // listener.
                if (firstNeedAutoDownloadFilesSize <= 0L && event.isNotCallEvent() && e.isNotCallEvent() &&
                    needAutoDownloadFilesSize > 0
                ) {
                    firstNeedAutoDownloadFilesSize = needAutoDownloadFilesSize
                    filesNeedToDownloadForFirstEvent = allNeedDownloadFiles
                    firstNeedAutoDownloadEvent = e
                }
                e.listener?.onSuccess(needAutoDownloadFilesSize)
            }
            // The queue is cleared and the flag released before downloads are scheduled, so a new
            // event can start another run while this one finishes scheduling.
            clearEvents()
            isConfigUpdating.set(false)
            // The interception result depends on the region-change flag and the update store, and
            // is passed unchanged to both download calls.
            val isInterceptDownload = RegionChangeUtils.shouldInterceptDownload(
                CommonUnitStore.isRegionChange(), updateStore
            )

            // Heavy-scene files are scheduled before the size check below, so they are scheduled
            // even in runs that return early with nothing to auto-download.
            val heavyProviderConfig = heavyUnitsUpdateConfigProvider.heavyUnitsUpdateConfig
            val heavyFilter = getHeavyFilter(heavyProviderConfig?.scenes)
            if (heavyFilter != null) {
                val heavySceneFiles: List<AIFile> = unitRouter.allNeedDownloadFilesInHeavyScene(heavyFilter)
                downloadManager.scheduleUnits(
                    event, heavySceneFiles, synchronized(factorEventMap) { factorEventMap.toMap() },
                    heavyProviderConfig, isInterceptDownload
                )
            } else {
                LogUtil.warn(TAG, "updateUnitConfig heavyFilter is null")
            }

            // Also taken for any run started by a call event, because the selection above needs
            // the triggering event to be automatic. Example: an APP_CALL run leaves the size at 0,
            // so all downloads are cancelled.
            if (firstNeedAutoDownloadFilesSize <= 0) {
                LogUtil.warn(TAG, "updateUnitConfig no need download")
                downloadManager.cancelAll()
                return@launch
            }
            // Only the selected automatic event's files are submitted, together with a copy of the
            // cached device-state events taken under the map's lock.
            firstNeedAutoDownloadEvent?.let {
                downloadManager.submitUnits(
                    filesNeedToDownloadForFirstEvent, firstNeedAutoDownloadFilesSize,
                    it, synchronized(factorEventMap) { factorEventMap.toMap() }, heavyProviderConfig, isInterceptDownload
                )
            } ?: run {
                LogUtil.warn(TAG, "updateUnitConfig firstNeedAutoDownloadEvent is null")
            }
        }
    }

    /**
     * Built on first use with the shared eventList and with this object as the callback, so the
     * helper's failures and progress reach the queued listeners through onFail and onProgress.
     */
    private val updateHelper: IUpdateHelper by lazy {
        UpdateHelperFactory().getUpdateHelper(
            UpdateHelperDependencies(
                context, unitRouter, updateStore, localStore, eventList, downloadManager, monitorManager
            ),
            this
        )
    }

    @Suppress("CyclomaticComplexMethod")
    override fun onEvents(events: List<AIEvent>) {
        val event = events.firstOrNull() ?: return
        // 缓存设备状态事件
        val eventId = event.eventId
        val pre = factorEventMap[eventId]
        if (eventId == EventId.TEMPERATURE ||
            eventId == EventId.BATTERY ||
            eventId == EventId.APP_SWITCH ||
            eventId == EventId.GAME_MODE ||
            eventId == EventId.SCREEN ||
            eventId == EventId.SLEEP_STATE
        ) {
            synchronized(factorEventMap) { factorEventMap[eventId] = event }
        }

        EventCollector.saveEvent(event)

        when {
            event is UpdateEvent -> {
                LogUtil.debug(TAG, "onEvents UpdateEvent $event")
                updateUnitConfig(event)
            }
            // 设备状态改变触发下载
            event is BatteryEvent || event is ScreenEvent -> {
                // A battery or screen event that does not change the charging or screen state does
                // nothing further.
                if (event is BatteryEvent && pre is BatteryEvent && event.isCharging == pre.isCharging) {
                    return
                }
                if (event is ScreenEvent && pre is ScreenEvent && event.state == pre.state) {
                    return
                }
                val isScreenIsOff = (factorEventMap[EventId.SCREEN] as? ScreenEvent)?.state == 0 // 息屏状态
                val isCharging = (factorEventMap[EventId.BATTERY] as? BatteryEvent)?.isCharging ?: false // 充电状态
                when {
                    // Needs the screen off, charging and the screen-charge option enabled. If the
                    // helper allows it, a positive delay in minutes schedules job 1002 (for
                    // example 10 gives 600000 ms), which returns later as a SCREEN update;
                    // otherwise the update starts immediately. Internet filtering is requested
                    // only when delaying.
                    isScreenIsOff && isCharging && checkScreenAvailable() -> {
                        val screenChargeDelay = CommonUnitStore.getUpdateConfig(context)?.screenChargeDelay ?: 0
                        LogUtil.debug(TAG, "onEvents $event for screen & charge to update delay $screenChargeDelay min")
                        val isRegionChange = updateHelper.isAutoUpdateOrDownloadAllow(
                            filterInternet = screenChargeDelay > 0
                        )
                        if (isRegionChange) {
                            if (screenChargeDelay > 0) {
                                scheduleUpdate(1002, screenChargeDelay * 1000L * 60)
                            } else {
                                updateUnitConfig(UpdateEvent(EventId.SCREEN, null))
                            }
                        }
                    }

                    // Turning the screen on or unplugging cancels every job on the scheduler.
                    // Screen off and charging with the option disabled matches neither branch and
                    // does nothing.
                    !isScreenIsOff || !isCharging -> {
                        monitorManager.cancelAll()
                    }
                }
            }

            event is ScheduleEvent -> {
                LogUtil.debug(TAG, "onEvents $event")
                // Fixed job ids map to update triggers; 1003 starts the plugin download with the
                // cached battery temperature, which is 0 when none is cached. Any other id is
                // decoded as a retry job.
                when (event.jobId) {
                    1000, 1001, 1004, 1005, 1006, 2002 -> updateUnitConfig(UpdateEvent(EventId.SCHEDULE, null))
                    1002 -> updateUnitConfig(UpdateEvent(EventId.SCREEN, null))
                    1003 -> {
                        val batteryTemperature = (factorEventMap[EventId.TEMPERATURE] as? TemperatureEvent)
                            ?.currentTemperature
                            ?: 0.0f
                        RegionChangeUtils.handleDownloadPlugin(
                            context, event, CommonUnitStore.getUpdateConfig(context), batteryTemperature
                        )
                    }
                    1007 -> {
                        monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, false, false))
                        updateUnitConfig(UpdateEvent(EventId.OPUSH, null))
                    }
                    2003 -> ConfigChangeLogRecorder.cleanseRecord()
                    else -> {
                        // Example: job id 400 gives ordinal 400 / 100 - 1 = 3, and the update runs
                        // only if that id is in updateEvents.
                        val triggerId = EventId.values().find { it.ordinal == event.jobId / 100 - 1 }
                        if (triggerId != null && updateEvents.contains(triggerId)) {
                            updateUnitConfig(UpdateEvent(triggerId, null))
                        }
                    }
                }
            }
            event is NetworkDataEvent -> {
                // A network event starts an update only when the network is available and the
                // helper allows automatic work.
                if (event.available && updateHelper.isAutoUpdateOrDownloadAllow()) {
                    updateUnitConfig(UpdateEvent(EventId.NETWORK, null))
                }
            }
            event is SysEvent -> {
                // On a country change, the batch processor is reset and the stored config success
                // time is set to 0. An update starts only when network and auth are both
                // available.
                if (event.config == SysConfig.COUNTRY) {
                    unitConfigMdpClient.reset()
                    CommonUnitStore.commonRW.putLong("config_update_success_time", 0L)
                    if (NetworkUtil.isNetworkAvailable(context) && AppStatusOwner.isAuthAvailable()) {
                        updateUnitConfig(UpdateEvent(EventId.SYS_CHANGE, null))
                    }
                }
            }

            // A push message is tracked, a freeze event is dispatched, and job 1007 is scheduled
            // after a random delay in [0, 300000) ms. When that job fires, onEvents dispatches
            // another freeze event and runs an OPUSH update.
            event is IdentifiedEvent -> {
                KoinJavaComponent.getKoin().getOrNull<TrackDataSink>()?.onTrack(AcTimeUtil())
                // 随机延迟0-5分钟
                val delay = Random.nextLong(5 * 60 * 1000L) // 5分钟
                LogUtil.info(TAG, "onEvents: receive OPUSH update msg,updateConfigDelay at least:${delay * 1.0 / 60000} min")
                monitorManager.dispatchEvent(FreezeEvent("ai_update", 1, true, false))
                monitorManager.scheduleJob(1007, delay, false, null)
            }
        }
    }

    /**
     * Every queued listener is told the code and the queue is then emptied, so those events get no
     * success callback from this run.
     */
    override fun onFail(code: Int) {
        LogUtil.debug(TAG, "onFail $code")
        synchronized(eventList) {
            eventList.forEach {
                it.listener?.onFail(code)
            }
        }
        clearEvents()
    }

    /**
     * Progress goes to every queued listener while the queue is left intact.
     */
    override fun onProgress(progress: Int) {
        // 回调下载进度
        synchronized(eventList) {
            eventList.forEach {
                it.listener?.onProgress(progress)
            }
        }
    }

    /**
     * Returns a new Pack with an empty Bundle whatever the input.
     */
    override fun process(pack: Pack, stamp: Stamp): Pack = Pack(Bundle())
}
