/*
 * Runs one priority level of a cascaded group download: it packs its files into a TaskInfo group,
 * chooses the allowed network types and hands the group to DownloadEngine with its two callbacks.
 * Those callbacks write per-file state codes into fileStates. When a file reaches state 2,
 * handleFileFinished checks the whole list and, once per slice through the finished flag, either
 * starts parentSlice or reports onSuccess. A slice with nothing to fetch passes straight to
 * parentSlice, so a chain of slices runs level by level. The is*Available checks compare device
 * state with an optional UnitUpdateConfig.
 */
package com.oplus.rensalia.download.manager.priority

import android.content.Context
import android.util.Log
import app.callback.TransferListener
import app.download.request.DownloadRequest
import app.download.task.TaskInfo
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.store.UnitUpdateConfig
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.download.engine.DownloadEngine
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.download.manager.task.PriorityDownloadTask
import com.oplus.rensalia.download.ui.controller.UIController
import com.oplus.rensalia.downloadmanager.data.AIFile
import app.unit.schedule.IUnitManager
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.third.dcs.data.ITrackData
import com.oplus.rensalia.third.dcs.data.UnitFileDownloadTrack
import tracking.TrackDataSink
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base class for a priority download level.
 * Once all files of this slice are done, [parentSlice] is started as the next priority level.
 */
internal abstract class AbsPriorityDownloadSlice(
    val context: Context,
    val groupName: String,
    val request: DownloadRequest,
    val fileList: List<AIFile>,
    val parentTask: PriorityDownloadTask,
    /**
     * 父切片
     * 形成下一级联级下载
     * */
    val parentSlice: AbsPriorityDownloadSlice?
) : KoinComponent {
    // unitId -> download state
    val fileStates = HashMap<Int, Int>()
    /**
     * Keys are "unitId-unitVersion"; a true entry means this file's tracking record was already
     * sent, so reportFileTrack skips it.
     */
    val reportedFiles = HashMap<String, Boolean>()
    /**
     * Last totalSize seen by PriorityDownloadCallback.onProgress, used to turn the engine's
     * running total into a per-event delta.
     */
    var lastProgressBytes: Long = 0
    /**
     * Built during construction, when fileStates is still empty, so it holds every file; it is
     * null when fileList is empty, and startDownload then tries to build it again.
     */
    private var group: TaskInfo? = buildGroup()
    var callback: TransferListener? = null
    /**
     * When true, startDownload allows every InternetType; it is also sent as the internet field of
     * tracking records.
     */
    var allowAllNetworks: Boolean = false
    var parentStarted: Boolean = false
    /**
     * Claimed with compareAndSet by PriorityFileCallback, so the whole parentTask is cancelled at
     * most once.
     */
    val cancelled = AtomicBoolean(false)
    /**
     * Claimed by the one finishing file that sees every file done, so the next level starts once.
     */
    val finished = AtomicBoolean(false)
    private val updateConfig: UnitUpdateConfig? by lazy {
        CommonUnitStore.getUpdateConfig(context)
    }
    val drateLin: SystemStateProvider by inject()
    val engine: DownloadEngine by inject()
    val storage: Lazy<IUnitManager> = inject<IUnitManager>()
    private val trackReporter: TrackDataSink by inject()

    abstract val downloadType: Int

    /**
     * Keeps only files whose state is not 2, so a rebuilt group skips completed files. A missing
     * package extra becomes the text "null" and does not match this app's package. Priority falls
     * back to 50 both when the key is absent and when extras is null.
     */
    private fun buildGroup(): TaskInfo? {
        val isSelfPackage =
            request.extras?.getString("package::package_name").toString() == context.packageName
        // files that are not completed yet
        val downloadFiles = fileList.filter { fileStates[it.unitId] != 2 }
        if (downloadFiles.isEmpty()) {
            return null
        }
        return TaskInfo(
            groupName = groupName,
            downloadType = isSelfPackage,
            priority = request.extras?.getInt("ai::key::download_priority", 50) ?: 50,
            files = downloadFiles,
            downloadUrlMap = downloadFiles.associate { it.unitId to it.fileUrl },
            allowedTypes = mutableListOf()
        )
    }

    /**
     * Fails only when a config exists, a foreground app is known and that app is in blackApps; an
     * unknown foreground app passes.
     */
    fun isAppAvailable(): Boolean {
        val config = updateConfig ?: return true
        val fgApp = drateLin.getForegroundApp() ?: return true
        if (fgApp in config.blackApps.orEmpty()) {
            LogUtil.warn("AbsPriorityDownloadSlice", "checkAppAvailable fail $fgApp")
            return false
        }
        return true
    }

    /**
     * Passes when the second value of getBatteryState is at least minBattery; for example, 30
     * against a minimum of 20 passes and 15 does not.
     */
    fun isBatteryAvailable(): Boolean {
        val config = updateConfig ?: return true
        val charging = drateLin.getBatteryState().second
        LogUtil.info("AbsPriorityDownloadSlice", "checkBatteryAvailable ${config.minBattery} with cur $charging")
        return charging >= config.minBattery
    }

    fun isGameModeAllowed(): Boolean {
        val config = updateConfig ?: return true
        val game = drateLin.getGameMode().first
        if (config.gameModeDisable && game) {
            LogUtil.warn("AbsPriorityDownloadSlice", "checkGameAvailable fail!")
            return false
        }
        return true
    }

    /**
     * A missing or zero reading passes. The config's maxTemperature only switches the check on at
     * 1 or more, and the limit compared is the argument, so with 40 passed a reading of 42 fails
     * and 38 passes.
     */
    fun isTemperatureAvailable(maxTemperature: Float): Boolean {
        val config = updateConfig ?: return true
        val temperature = drateLin.getTemperature() ?: 0f
        if (temperature == 0f) return true
        return if (config.maxTemperature < 1f) true else maxTemperature > temperature
    }

    abstract fun onUnitProgress(unitId: Int, fileSize: Long, speed: Long)

    abstract fun onFileDone(unitId: Int, path: String, fileSize: Long)

    open fun startDownload() {
        if (group == null) group = buildGroup()
        // With nothing to fetch, the parent is marked parentStarted and started at once, so an
        // empty level is skipped without engine callbacks; with no parent, nothing happens.
        if (group == null || group?.files.isNullOrEmpty()) {
            parentSlice?.let {
                it.parentStarted = true
                it.startDownload()
            }
        } else {
            val transferCallback = PriorityDownloadCallback(this)
            val map = fileList.associateBy { "${it.unitId}-${it.unitVersion.toInt()}" }
            val engine = engine
            // Cache size of each file before the run starts; PriorityFileCallback subtracts it to
            // get the bytes fetched in this run, and a value above zero marks the file as resumed.
            val fileBreakPointMap = fileList.associate { aiFile ->
                val key = "${aiFile.unitId}-${aiFile.unitVersion.toInt()}"
                val value = engine.getCacheSize(aiFile.unitVersion.toInt(), aiFile.unitId.toString())
                key to value
            }
            val fileCallback = PriorityFileCallback(map, this, fileBreakPointMap)
            // Replaces the group's network list on every start: all types when allowAllNetworks is
            // set, WIFI, VPN and ETHERNET when Wi-Fi is validated, otherwise WIFI alone.
            group?.allowedTypes?.apply {
                clear()
                addAll(if (allowAllNetworks) InternetType.entries.toList()
                else if (NetworkUtil.isWifiValidated(BaseApplication.getApplication())) {
                    listOf(InternetType.WIFI, InternetType.VPN, InternetType.ETHERNET)
                } else {
                    listOf(InternetType.WIFI)
                })
            }
            group?.let {
                engine.startGroupDownload(it, transferCallback, fileCallback)
            }
        }
    }

    companion object {
        fun handleFileFinished(
            slice: AbsPriorityDownloadSlice, result: Int, aiFile: AIFile, path: String, isCompleted: Boolean
        ) {
            // Counts as done only when every file has this exact result code, so a file with no
            // entry in fileStates keeps the level open.
            val allDone = slice.fileList.all { slice.fileStates[it.unitId] == result }
            // compareAndSet lets only one finishing file move on, even if several see allDone at
            // the same time.
            if (allDone && slice.finished.compareAndSet(false, true)) {
                // A parent with no files and no parent of its own is treated as the end of the
                // chain, so success is reported instead of starting it.
                if (slice.parentSlice != null && (slice.parentSlice.fileList.isNotEmpty() || slice.parentSlice.parentSlice != null)) {
                    if (LogUtil.logLevel <= 4) {
                        Log.i(
                            "RensaLia-AbsPriorityDownloadSlice",
                            "download task finished, start next priority level tasks : ${slice.parentSlice}"
                        )
                    }
                    slice.parentSlice.startDownload()
                } else {
                    slice.callback?.onSuccess()
                }
            }
            slice.onFileDone(aiFile.unitId, path, aiFile.fileSize)
        }

        /**
         * Sends at most one record per unit and version; when sampling misses, nothing is stored,
         * so a later event for the same file is sampled again.
         */
        fun reportFileTrack(
            slice: AbsPriorityDownloadSlice,
            unitId: Int,
            unitVersion: Long,
            state: Int,
            isResumable: Boolean,
            expectedSize: Long,
            actualSize: Long,
            isFinished: Boolean
        ) {
            val key = "$unitId-$unitVersion"
            if (slice.reportedFiles[key] != true) {
                if (ITrackData.isSamplingHit()) {
                    slice.trackReporter.trackUnitFileDownload(
                        UnitFileDownloadTrack(
                            scene = slice.request.sceneName,
                            unitId = unitId,
                            unitVersion = unitVersion,
                            code = state,
                            breakpoint = isResumable,
                            fullSize = expectedSize,
                            downloadSize = actualSize,
                            silence = slice.request.silence,
                            internet = slice.allowAllNetworks,
                            caller = slice.request.extras?.getString("package::package_name")
                                .toString(),
                            callerVersion = slice.request.extras?.getLong("package::package_version")
                                .toString(),
                            requestEventId = slice.request.eventId ?: "",
                            background = UIController.isSceneInBackground(slice.request.sceneName),
                            sdkName = slice.request.extras?.getString("package::sdk_version_name")
                                .toString(),
                            taskType = "0",
                            taskPriority = slice.downloadType.toString(),
                        ), isFinished
                    )
                    slice.reportedFiles[key] = true
                } else {
                    LogUtil.debug("AbsPriorityDownloadSlice", "unit_file_download is drop by randomSamplingByVersion")
                }
            }
        }
    }
}
