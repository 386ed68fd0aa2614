/*
 * Schedules automatic unit downloads through two paths: scheduleUnits starts heavy scene downloads
 * directly through the download manager, and submitUnits posts a DownloadTask to the event
 * scheduler, sometimes after a delay. Both paths turn a call away while the shared downloading
 * flag is set and the last start lies inside a cooldown window. Otherwise they build a
 * DownloadContext and let a condition handler decide whether to go on. The downloading flag and
 * lastDownloadTime are the state shared across calls, and HeavyDownloadCallback and DownloadTask
 * are handed this instance. The remaining methods register Wi-Fi-bound jobs and serve debug dump
 * commands that force the stored download state or reschedule the heavy job.
 */
package com.oplus.rensalia.download.strategy

import android.app.job.JobInfo
import android.content.Context
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.AIDispatchers
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.aiunit.download.strategy.DownloadTask
import com.oplus.rensalia.download.strategy.handler.DownloadConditionHandlerFactory
import com.oplus.rensalia.download.strategy.handler.DownloadContext
import com.oplus.rensalia.download.strategy.monitor.BatteryMonitor
import com.oplus.rensalia.download.strategy.monitor.ForegroundAppMonitor
import com.oplus.rensalia.download.strategy.monitor.LLMMonitor
import com.oplus.rensalia.download.strategy.monitor.MonitorCenter
import com.oplus.rensalia.download.strategy.monitor.ScreenMonitor
import com.oplus.rensalia.download.strategy.monitor.TemperatureMonitor
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import com.oplus.rensalia.dump.DebugTag
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import dump.registry.DumpTag
import dratelin.event.FreezeEvent
import dratelin.event.UpdateEvent
import app.event.AIEvent
import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.download.request.DownloadRequest
import tracking.TrackDataSink
import download.DownloadManagerService
import download.UnitScheduler

/**
 * 负责模型文件自动下载的调度
 */
internal class UnitDownLoadManager : UnitScheduler, KoinComponent {

    companion object {
        private const val TAG = "UnitDownLoadManager"

        /**
         * 下载条件 1 小时内下载一次
         */
        const val DOWNLOAD_COILING_TIME_MS = 3600 * 1000L

        /**
         * 大模型下载 2 小时内不重复触发
         */
        const val HEAVY_DOWNLOAD_COILING_TIME_MS = 2 * 3600 * 1000L

        /**
         * 应用协议变更后首次更新的延迟时间（6 分钟）
         */
        const val APP_PROTOCOL_DOWNLOAD_TIME_MS = 6 * 60 * 1000L

        /**
         * Job id used by scheduleHeavyJob and matched against the first dump argument in the
         * RESET_JOB_DELAY command.
         */
        private const val HEAVY_AUTO_DOWNLOAD_JOB_ID = 1005
    }

    /**
     * Wall-clock ms of the last accepted start, read by both cooldown guards; submitUnits stamps
     * it before its condition check, scheduleUnits only once a download actually starts.
     */
    @Volatile
    var lastDownloadTime = 0L

    /**
     * Makes the protocol-change delay in submitUnits apply at most once for the life of this
     * instance.
     */
    private var delayApplied = false

    private val factorEventMap: Map<EventId, AIEvent> = emptyMap()

    /**
     * Lazily built group of screen and LLM monitors, constructed on first access.
     */
    val heavyMonitor by lazy {
        MonitorCenter(listOf(ScreenMonitor(), LLMMonitor()))
    }

    /**
     * Lazily built group of foreground-app, screen, temperature and battery monitors.
     */
    val normalMonitor by lazy {
        MonitorCenter(listOf(ForegroundAppMonitor(), ScreenMonitor(), TemperatureMonitor(), BatteryMonitor()))
    }

    /**
     * Resolved through Koin on first access, with that first resolution guarded by a lock.
     */
    val drateLinScheduler: EventScheduler by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    val configStore: TrackDataSink by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    val context: Context by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    /**
     * 记录是否正在下载
     */
    @Volatile
    var downloading = AtomicBoolean(false)

    val aiDownloadManager: DownloadManagerService by inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    /**
     * Sets the flag while holding the AtomicBoolean's monitor; submitUnits goes through here,
     * while scheduleUnits and callers may set the flag directly.
     */
    fun setDownloading(downloading: Boolean) {
        synchronized(this.downloading) {
            this.downloading.set(downloading)
        }
    }

    /**
     * Heavy path: validates the files, applies the two-hour cooldown, checks the heavy conditions,
     * builds a scene filter and hands a DownloadRequest with a HeavyDownloadCallback to the
     * download manager.
     */
    override fun scheduleUnits(
        event: UpdateEvent,
        files: List<AIFile>,
        factorEventMap: Map<EventId, AIEvent>?,
        config: HeavyUnitsUpdateConfig?,
        isHeavy: Boolean,
    ) {
        // check file empty
        if (files.isEmpty()) {
            LogUtil.info(TAG, "tryAutoDownloadHeavyFiles:files empty,no need download")
            return
        }
        // check file size
        var fullSize = 0L
        // Sums every file size; files of 300 and 0 bytes give 300 and the call proceeds, while
        // all-zero sizes return early.
        files.forEach { aiFile -> fullSize += aiFile.fileSize }
        if (fullSize <= 0) {
            LogUtil.info(TAG, "tryAutoDownloadHeavyFiles:fullSize 0,no need download")
            return
        }
        // A null factor map becomes an empty one; the summed size and isHeavy fill the slots that
        // submitUnits fills with sizeLimit and the region flag.
        val downloadContext = DownloadContext(context, event, factorEventMap ?: emptyMap(), files, fullSize, config, isHeavy)
        // Blocks only when both hold: with the flag set and the last start three hours ago, the
        // call proceeds, so a flag left set never blocks past the window.
        if (downloading.get() && System.currentTimeMillis() - lastDownloadTime <= HEAVY_DOWNLOAD_COILING_TIME_MS) {
            LogUtil.warn(TAG, "autoDownloadHeavyFileIfNeededInner downloading $downloading")
            return
        }
        // Stamped before the handler runs so the conditions see the time of this attempt.
        downloadContext.retryTime = System.currentTimeMillis()
        // Uses the shared heavy handler instead of building one from the stored download state as
        // submitUnits does.
        val downloadConditionHandler = DownloadConditionHandlerFactory.heavyConditionHandler
        if (!downloadConditionHandler.checkConditions(downloadContext)) {
            LogUtil.info(TAG, "autoDownloadHeavyFileIfNeededInner: not download")
            return
        }
        // A null filter ends the call before the flag or the timestamp is touched.
        var queryFilter = genHeavyFilter(config)
        if (queryFilter == null) {
            return
        }
        val builder = queryFilter.toExtras()
        builder.putInt("ai::key::download_priority", 0)
        LogUtil.info(TAG, "autoDownloadHeavyFileIfNeededInner: start download")
        // update downloading flag and listener
        lastDownloadTime = System.currentTimeMillis()
        downloading.set(true)
        val downloadListener = HeavyDownloadCallback(this, downloadContext)
        val downloadRequest = DownloadRequest(
            "heavy_scene", "heavy_scene", null, true, null, false, false, false, null, null, null,
            null, builder, downloadListener, false
        )

        val packageName = context.packageName
        // Identifies this app as the client by its own package name and version code.
        val clientInfo = ClientInfo(packageName, Utils.getVersionCode(context, packageName), 0, "")
        aiDownloadManager.initialize(downloadContext.context, "heavy_scene", downloadRequest, clientInfo)
    }

    /**
     * 生成下载大模型的过滤器
     */
    private fun genHeavyFilter(config: HeavyUnitsUpdateConfig?): QueryFilter? {
        // A null config, null scene list or empty scene list all yield null.
        val scenesList = config?.scenes
        if (scenesList.isNullOrEmpty()) {
            LogUtil.warn(TAG, "genHeavyFilter: input scenes empty")
            return null
        }
        val queryFilter = QueryFilter.default()
        queryFilter.filterSwitchClose = true
        queryFilter.filterNotAutoDownload = true
        queryFilter.filterNotLocalLLM = true
        queryFilter.exemptLLMAutoDownload = true
        val scenes = ArrayList<String>()
        // 跳过开关状态为 1 的场景
        scenesList.forEach { scene -> if (SwitchCompat.getLocalUserState(scene) != 1) scenes.add(scene) }
        if (scenes.isEmpty()) {
            LogUtil.warn(TAG, "genHeavyFilter: need download scenes empty")
            return null
        }
        // Creates the extras bundle when the default filter has none, so the scene array is not
        // dropped by the null-safe put.
        if (queryFilter.extras == null) {
            queryFilter.extras = Bundle()
        }
        queryFilter.extras?.putStringArray("heavy_scene_extra", scenes.toTypedArray())
        return queryFilter
    }

    /**
     * Regular path: applies the one-hour cooldown, checks conditions built from the previous
     * download state, adds event extras and posts a DownloadTask.
     */
    override fun submitUnits(
        fileList: List<AIFile>,
        sizeLimit: Long,
        event: UpdateEvent,
        factorEventMap: Map<EventId, AIEvent>,
        config: HeavyUnitsUpdateConfig?,
        isRegionInterceptEnabled: Boolean,
    ) {

        if (downloading.get() &&
            System.currentTimeMillis() - lastDownloadTime <= DOWNLOAD_COILING_TIME_MS
        ) {
            LogUtil.warn(TAG, "tryAutoDownloadUnitFiles, downloading $downloading")
            return
        }
        // Stamped before the conditions are checked, so even a rejected call restarts the window
        // measured by the guard above.
        lastDownloadTime = System.currentTimeMillis()
        val preState = AutoDownloadUnitStore.getDownloadState()
        LogUtil.info(TAG, "tryAutoDownloadUnitFiles, autoDownloadFile size = ${fileList.size} preState = $preState isReginChangeIntercept:$isRegionInterceptEnabled")
        val downloadContext = DownloadContext(context, event, factorEventMap, fileList, sizeLimit, config, isRegionInterceptEnabled)
        downloadContext.retryTime = System.currentTimeMillis()
        // The handler chain is chosen from the context together with the state stored by the
        // previous run.
        val downloadConditionHandler = DownloadConditionHandlerFactory.buildDownloadConditionHandler(downloadContext, preState)
        val notifyUpdate = downloadConditionHandler.checkConditions(downloadContext)
        if (!notifyUpdate) {
            LogUtil.warn(TAG, "tryAutoDownloadUnitFiles, downloadConditionHandler process false")
            return
        }
        val filter = event.queryFilter
        // Without a query filter the extras start from an empty Bundle.
        val builder: Bundle = filter?.toExtras() ?: Bundle()
        val eventId = event.eventId
        val bindAppEvent = event.bindEvent
        val appSwitchEvent = event.appEvent
        var eventExtraBundle: Bundle? = null
        // Only APP_BIND with a bind event or APP_SWITCH with an app event adds package extras;
        // other events carry none.
        if (eventId == EventId.APP_BIND && bindAppEvent != null) {
            eventExtraBundle = Bundle().apply {
                putString("package::package_name", bindAppEvent.bindAction)
                putLong("package::package_version", 0)
                putString("package::unit_name", bindAppEvent.bindExtra)
                putInt("package::sdk_version", 0)
                putInt("package::unit_api_level", 0)
            }
        } else if (eventId == EventId.APP_SWITCH && appSwitchEvent != null) {
            eventExtraBundle = Bundle().apply {
                putString("package::package_name", appSwitchEvent.appPackage)
                putString("activity", appSwitchEvent.activity)
            }
        }
        if (eventExtraBundle != null) {
            builder.putBundle("ai::key::download::event_extras", eventExtraBundle)
        }
        builder.putInt("ai::key::download_priority", 0)
        // The flag is raised before the task is posted, covering the whole delay period as well.
        setDownloading(true)
        // Only the first call after a protocol change is delayed: it gets 360000 ms, later calls
        // get 0.
        val delay = if (CommonUnitStore.isAppProtocolChanged() && !delayApplied) {
            delayApplied = true
            APP_PROTOCOL_DOWNLOAD_TIME_MS
        } else {
            0L
        }
        LogUtil.info(TAG, "tryAutoDownloadUnitFiles, $event delay $delay")
        // The freeze event is dispatched only for a delayed post.
        if (delay > 0) {
            drateLinScheduler.dispatchEvent(
                FreezeEvent("ai_update", 1, true, false)
            )
        }
        // The task receives the same delay value that the scheduler uses for posting.
        drateLinScheduler.postDelayed(
            DownloadTask(
                delay,
                this@UnitDownLoadManager,
                event, downloadContext, builder
            ), delay
        )
    }

    override fun dumpInfo(
        dumpTag: DumpTag,
        writer: PrintWriter,
        args: Array<String>
    ) {
        // Blocks the dump thread until the command completes on the default dispatcher.
        runBlocking(AIDispatchers.Default) {
            if (dumpTag == DebugTag.FORCE_SET_AUTO_DOWNLOAD) {
                // Both commands need the writer to be an IndentingPrintWriter for the indent
                // calls.
                val formatPrintWriter = writer as IndentingPrintWriter
                // Marks auto download as having succeeded once, then refreshes the stored unit
                // download state.
                AutoDownloadUnitStore.getCommonRW().putBoolean("is_auto_download_success_once", true)
                AutoDownloadUnitStore.refreshUnitsDownloadState(
                    context,
                    0,
                    true
                )
                formatPrintWriter.increaseIndent()
                formatPrintWriter.println("forceSetAutoDownload success")
                formatPrintWriter.decreaseIndent()
            } else if (dumpTag == DebugTag.RESET_JOB_DELAY) {
                val formatPrintWriter = writer as IndentingPrintWriter
                // Job rescheduling is refused outside developer mode.
                if (!LogUtil.devMode) {
                    formatPrintWriter.println("Abort, not in developer mode.")
                    return@runBlocking
                }
                try {
                    formatPrintWriter.increaseIndent()
                    // Expects the job id first and the delay in ms second; an id other than
                    // HEAVY_AUTO_DOWNLOAD_JOB_ID prints nothing.
                    if (args.isEmpty()) {
                        formatPrintWriter.println("Please input right jobId")
                    } else if (args.size < 2) {
                        formatPrintWriter.println("Please input right delay(ms)")
                    } else {
                        // A non-numeric argument throws NumberFormatException, which the Throwable
                        // catch reports.
                        val jobId = args[0].toInt()
                        val delayMs = args[1].toLong()
                        if (jobId == HEAVY_AUTO_DOWNLOAD_JOB_ID) {
                            scheduleHeavyJob(delayMs, true)
                            AutoDownloadUnitStore.getCommonRW().putBoolean("already_set_heavy_auto_download_job", true)
                            formatPrintWriter.println("resetJob success,delay=$delayMs ms")
                        }
                    }
                    formatPrintWriter.decreaseIndent()
                } catch (e: Throwable) {
                    formatPrintWriter.println("\nresetJobDelay Failed: exception:$e")
                }
            }
        }
    }

    /**
     * Idle is decided only by the store's check on whether the auto download count still allows
     * another download.
     */
    override fun isIdle(): Boolean {
        return AutoDownloadUnitStore.isAutoDownloadNumAllow(context)
    }

    /**
     * Counts the run as a success with nothing to update by recording the current time.
     */
    override fun cancelAll() {
        notifyAutoDownloadNothingToUpdate()
    }

    private fun notifyAutoDownloadNothingToUpdate() {
        LogUtil.info(TAG, "notifyAutoDownloadNothingToUpdate")
        // 本次升级判断为无需下载的情况，认为静默下载成功
        AutoDownloadUnitStore.getCommonRW().putLong("units_download_success_time", System.currentTimeMillis())
        LogUtil.info("AutoDownloadUnitStore", "markNothingToDownloadAsAutoDownloadSuccess")
    }

    /**
     * 调度下载大模型需要的任务
     *
     * @param delay 任务调度延迟
     * @param persisted 任务是否持久化
     */
    fun scheduleHeavyJob(
        delay: Long, persisted: Boolean
    ) {
        // Logs the delay in hours; 7200000 ms prints as 2.0hour.
        LogUtil.info(TAG, "scheduleHeavyJob:delay = ${delay * 1.0 / (60 * 60 * 1000)}hour")
        // The job may run only on a Wi-Fi transport.
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        drateLinScheduler.scheduleJob(
            HEAVY_AUTO_DOWNLOAD_JOB_ID,
            delay,
            persisted
        ) {
            // The network requirement goes on the JobInfo.Builder passed in by scheduleJob.
            it.setRequiredNetwork(request)
            // 通过反射在 OplusJobInfo 上设置 setRequiresBattIdle
            try {
                // Wraps the same JobInfo.Builder in a vendor builder found by reflection and calls
                // setRequiresBattIdle(true); each listed reflection failure is only logged,
                // leaving just the Wi-Fi constraint.
                val builderClass = Class.forName("com.oplus.app.job.OplusJobInfo\$Builder")
                val oplusBuilder = builderClass.getConstructor(JobInfo.Builder::class.java).newInstance(it)
                val setRequiresBattIdleMethod = builderClass.getMethod("setRequiresBattIdle", Boolean::class.java)
                setRequiresBattIdleMethod.invoke(oplusBuilder, true)
                LogUtil.info(TAG, "setOplusJobInfo  oplusBuilder : $oplusBuilder")
            } catch (e: ClassNotFoundException) {
                LogUtil.errorWithThrowable(TAG, "setOplusJobInfo", e)
            } catch (e: NoSuchMethodException) {
                LogUtil.errorWithThrowable(TAG, "setOplusJobInfo", e)
            } catch (e: IllegalAccessException) {
                LogUtil.errorWithThrowable(TAG, "setOplusJobInfo", e)
            } catch (e: InvocationTargetException) {
                LogUtil.errorWithThrowable(TAG, "setOplusJobInfo", e)
            } catch (e: InstantiationException) {
                LogUtil.errorWithThrowable(TAG, "setOplusJobInfo", e)
            } catch (e: NoSuchFieldException) {
                LogUtil.errorWithThrowable(TAG, "setOplusJobInfo", e)
            }
        }
    }

    /**
     * 调度需要 WiFi 网络的更新任务
     *
     */
    fun scheduleUpdateNeedWifi(delay: Long, jobId: Int, persisted: Boolean) {
        // Same Wi-Fi constraint as the heavy job, but for the caller's job id, with persisted
        // passed as the replace argument.
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        drateLinScheduler.scheduleJob(jobId, delay, replace = persisted) {
            it.setRequiredNetwork(request)
        }
        // Recorded after scheduling so the store shows the auto download job as already set.
        AutoDownloadUnitStore.getCommonRW().putBoolean("already_set_auto_download_job", true)
    }
}
