/*
 * Downloads one group of unit files through the download engine, then installs each finished file,
 * reports the result and completes the group. execute drops files whose priorities entry is 2,
 * totals the sizes and builds a TaskInfo. It hands that TaskInfo to the engine together with a
 * TaskCallbackAdapter and a FileEventListener. executeInstall runs once per file on an IO
 * coroutine and sets that unit's priorities entry to 5. The first call that finds every entry at 5
 * claims the group step, drives the units, checks that each file is installed locally and calls
 * handleComplete. priorities and groupInstallClaimed are shared between these coroutines and
 * guarded by the task's own monitor.
 */
package com.oplus.rensalia.download.manager.task

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.download.engine.data.InternetType
import com.oplus.rensalia.download.manager.GroupCompleteCallback
import com.oplus.rensalia.download.ui.controller.UIController
import com.oplus.rensalia.downloadmanager.data.AIFile
import app.unit.schedule.IUnitManager
import com.oplus.rensalia.dratelin.SystemStateProvider
import com.oplus.rensalia.third.dcs.data.ITrackData
import com.oplus.rensalia.third.dcs.data.UnitFileDownloadTrack
import com.oplus.okvrw.OKVRW
import app.download.task.TaskInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.unit2.AiModelList
import org.koin.core.component.inject
import app.report.StatisticListener
import app.download.request.DownloadRequest
import com.oplus.aiunit.configuration.data.QueryFilter
import tracking.TrackDataSink
import java.io.File

internal class SimpleDownloadTask(
    context: Context,
    groupName: String,
    request: DownloadRequest,
    fileList: List<AIFile>,
    listener: GroupCompleteCallback
) : AbsDownloadTask(context, groupName, request, fileList, listener) {

    companion object {
        private const val TAG = "SimpleDownloadTask"

        /**
         * Shared by every task in the process and keyed "unitId-version", so unit 12 at version 3
         * is reported at most once as "12-3". Only this class can reach it, and nothing here
         * removes entries.
         */
        private val reportedUnits = hashMapOf<String, Boolean>()

        @Synchronized
        fun reportDownloadResult(
            task: SimpleDownloadTask,
            unitId: Int,
            version: Long,
            errorCode: Int,
            isResumed: Boolean,
            totalSize: Long,
            downloadSize: Long,
            networkChangedDuringDownload: Boolean
        ) {
            // The key is marked only after a report is actually sent, so a call dropped by
            // sampling leaves it unmarked and a later call for the same unit can try again.
            if (reportedUnits["$unitId-$version"] == true) {
                return
            }
            if (!ITrackData.isSamplingHit()) {
                LogUtil.debug(TAG, "unit_file_download is drop by randomSamplingByVersion")
                return
            }
            // When extras or a key is missing, the caller fields become the text "null", because
            // toString is called on a nullable value.
            task.reporter.value.trackUnitFileDownload(
                UnitFileDownloadTrack(
                    scene = task.request.sceneName,
                    unitId = unitId,
                    unitVersion = version,
                    code = errorCode,
                    breakpoint = isResumed,
                    fullSize = totalSize,
                    downloadSize = downloadSize,
                    silence = task.request.silence,
                    internet = task.enableCellular,
                    caller = task.request.extras?.getString("package::package_name").toString(),
                    callerVersion = task.request.extras?.getLong("package::package_version").toString(),
                    requestEventId = task.request.eventType,
                    background = UIController.isSceneInBackground(task.request.sceneName),
                    sdkName = task.request.extras?.getString("package::sdk_version_name").toString(),
                    taskType = "1",
                    taskPriority = "0"
                ),
                networkChangedDuringDownload
            )
            reportedUnits["$unitId-$version"] = true
        }
    }

    /**
     * Injected lazily, so the sink is resolved on first use of value and not when the task is
     * built.
     */
    private val reporter: Lazy<TrackDataSink> = inject<TrackDataSink>()

    private val unitManager: Lazy<IUnitManager> = inject<IUnitManager>()

    val configService: Lazy<StatisticListener> = inject<StatisticListener>()

    val drateLinService: Lazy<SystemStateProvider> = inject<SystemStateProvider>()

    /**
     * Replaced on every execute; getLocalSize and handleComplete sum cache sizes over this list,
     * not over fileList.
     */
    var pendingFiles = arrayListOf<AIFile>()

    /**
     * Cleared under the lock at each execute and set by claimGroupInstall, so the group-level step
     * after install runs at most once per run.
     */
    private var groupInstallClaimed = false

    /**
     * Clearing priorities means the next execute counts every file again, including ones skipped
     * as 2 before.
     */
    override fun reset() {
        super.reset()
        priorities.clear()
    }

    override fun getLocalSize(): Long {
        var localSize = 0L
        pendingFiles.forEach {
            localSize += downloadEngine.getCacheSize(it.unitVersion.toInt(), it.unitId.toString())
        }
        return localSize
    }

    override fun execute(enableCellular: Boolean) {
        val pendingList = arrayListOf<AIFile>()
        var totalSize = 0L
        var downloadedSize = 0L
        // totalSize is the full size of the files still pending; downloadedSize is what the cache
        // already held before this run started.
        fileList.forEach {
            if (priorities[it.unitId] == 2) {
                return@forEach
            }
            totalSize += it.fileSize
            downloadedSize += downloadEngine.getCacheSize(it.unitVersion.toInt(), it.unitId.toString())
            pendingList.add(it)
        }
        this.totalSize = totalSize
        this.downloadedSize = downloadedSize
        pendingFiles = pendingList
        // With nothing pending, the group completes at once. enableCellular and startTime keep
        // their earlier values.
        if (pendingList.isEmpty()) {
            finished = true
            handleComplete()
            return
        }
        this.enableCellular = enableCellular
        finished = false
        synchronized(this) { groupInstallClaimed = false }
        LogUtil.debug(TAG, "execute $groupName enableCellular: $enableCellular")
        // A request from this app's own package is marked high priority and defaults to 50 instead
        // of 100. The extras key overrides either value, and null extras fall back to the default.
        val highPriority = request.extras?.getString("package::package_name")
            .toString() == context.packageName
        val defaultPriority = if (highPriority) {
            50
        } else {
            100
        }
        val taskInfo = TaskInfo(
            groupName,
            highPriority,
            priority = request.extras?.getInt("ai::key::download_priority", defaultPriority)
                ?: defaultPriority,
            files = pendingList,
            // 设置或应用调用、非静默下载时优先使用高速地址
            downloadUrlMap = pendingList.associate {
                // The high-speed URL is used only when it is non-empty and the call is
                // SETTINGS_CALL, APP_CALL or not silent. A silent call of any other event type
                // uses fileUrl even if a high-speed URL exists.
                it.unitId to if (it.fileUrlHighSpeed.isNotEmpty() &&
                    (request.eventType == "SETTINGS_CALL" || request.eventType == "APP_CALL" || !request.silence)
                ) {
                    it.fileUrlHighSpeed
                } else {
                    it.fileUrl
                }
            },
            allowedTypes =
            if (enableCellular) {
                InternetType.entries.toList()
            } else {
                // Without cellular, a validated Wi-Fi connection also allows VPN and Ethernet;
                // otherwise only WIFI is allowed.
                if (NetworkUtil.isWifiValidated(context)) {
                    listOf(InternetType.WIFI, InternetType.VPN, InternetType.ETHERNET)
                } else {
                    listOf(InternetType.WIFI)
                }
            }.toMutableList(),
        )
        val callback = TaskCallbackAdapter(this)
        // Both maps share the "unitId-version" key, so the listener can match engine events to a
        // file and to its size cached before the run.
        val fileMap = pendingList.associateBy {
            "${it.unitId}-${it.unitVersion.toInt()}"
        }
        val fileInfoMap = fileMap.mapValues {
            downloadEngine.getCacheSize(it.value.unitVersion.toInt(), it.value.unitId.toString())
        }
        val listener =
            FileEventListener(
                fileMap,
                this,
                request.extras?.getString("package::package_name").toString() == context.packageName,
                fileInfoMap
            )
        downloadEngine.startGroupDownload(taskInfo, callback, listener)
        // Set after the group is started; handleComplete measures elapsed time from here.
        startTime = System.currentTimeMillis()
    }

    override fun retry() {
        LogUtil.debug(TAG, "retry $groupName")
        execute(enableCellular)
    }

    fun handleComplete() {
        var realDownloadSize = 0L
        pendingFiles.forEach { aiFile ->
            realDownloadSize += downloadEngine.getCacheSize(aiFile.unitVersion.toInt(), aiFile.unitId.toString())
        }
        val startTime = startTime
        val totalSize = totalSize
        val downloadedSize = downloadedSize
        // 记录下载速度
        val size = totalSize - downloadedSize
        val costTime = System.currentTimeMillis() - startTime
        if (costTime > 0L && size > 0L) {
            val speed = size * 1000L / costTime / 1024L
            val dailyData = OKVRW.getRW("DailyData")
            val history = dailyData.getString("download_speed", "") ?: ""
            val record = "${System.currentTimeMillis()}_$speed"
            // Records are "time_speed" entries joined by "|" and appended to the day's existing
            // string.
            dailyData.putString("download_speed", if (history.isNotEmpty()) "$history|$record" else record)
            LogUtil.debug("DownloadStatisticalHelper", "recordDownloadSpeed: ${speed}KB/s")
        }
        // The resumed flag is true when any bytes were cached before this run began.
        notifySuccess(totalSize, realDownloadSize, this.downloadedSize > 0)
        notifyStatus(6)
    }

    override fun cancel() {
        LogUtil.debug(TAG, "cancel $groupName")
        // Groups named in AiModelList keep their downloaded files on cancel; other groups delete
        // them.
        val needDeleteFile = !AiModelList.modelNames.contains(groupName)
        LogUtil.debug(TAG, "storeCacheWhenCancel $needDeleteFile")
        // The callback runs after removal. For model groups, the unit ids returned by
        // removeFilesNotInGroup are sent with the uninstall event before notifyCancel and reset.
        downloadEngine.removeGroup(groupName, true, needDeleteFile) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-$TAG", "clear download cache for $groupName")
            }
            if (AiModelList.modelNames.contains(groupName)) {
                // 通知SL卸载该组的能力
                val unitIdList = arrayListOf<Int>()
                unitIdList.addAll(downloadEngine.removeFilesNotInGroup(groupName, fileList))
                val data = Bundle()
                data.putIntegerArrayList("package::unit_id_list", unitIdList)
                AIDelegate.delegate(Pack(data),
                    Stamp(TAG, "ai::processor::unit_manager", "ai::event::uninstall"))
            }
            notifyCancel()
            reset()
        }
    }

    @Synchronized
    private fun claimGroupInstall(): Boolean {
        // all returns true on an empty map. Otherwise a claim succeeds only once every entry is 5
        // and no earlier call has claimed.
        if (groupInstallClaimed || !priorities.values.all { it == 5 }) return false
        groupInstallClaimed = true
        return true
    }

    internal fun executeInstall(aiFile: AIFile, tempFilePath: String, size: Long) {
        // Each file gets its own coroutine, so installs of a group can run concurrently, and their
        // order of finishing is not fixed.
        CoroutineScope(Dispatchers.IO).launch {
            val installState = unitManager.value.installUnit(
                aiFile.unitId.toString(),
                aiFile.unitVersion.toInt(),
                File(tempFilePath),
                aiFile.unitType
            )
            LogUtil.debug(TAG, "install file: ${aiFile.unitId} state: $installState")
            // size is taken as the bytes present before this file's download, so fileSize 100 with
            // size 40 is reported as resumed with 60 downloaded.
            reportDownloadResult(
                this@SimpleDownloadTask,
                aiFile.unitId,
                aiFile.unitVersion,
                installState,
                size > 0,
                aiFile.fileSize,
                aiFile.fileSize - size,
                false
            )
            // This takes the same monitor as the @Synchronized claimGroupInstall, so the write and
            // the all-5 check cannot interleave.
            synchronized(this@SimpleDownloadTask) { priorities[aiFile.unitId] = 5 }
            downloadEngine.removeFileCache(aiFile.unitVersion.toInt(), aiFile.unitId.toString())
            // Only the coroutine that wins the claim continues; the others end after their own
            // install and report.
            if (claimGroupInstall()) {
                // 安装完成后就通知SL驱动能力
                val preloadConfigList = unitConfigManager.queryPreloadUnitConfig(
                    groupName, QueryFilter.default(), request.getRequestType() == 0
                )
                val unitNameList = arrayListOf<String>()
                preloadConfigList?.forEach {
                    unitNameList.add(it.unitName)
                }
                val data = Bundle()
                data.putStringArrayList("unit_name_list", unitNameList)
                AIDelegate.delegate(
                    Pack(data), Stamp(TAG, "ai::processor::unit_manager", "ai::event::driveUnits")
                )
                // Every file in fileList is checked, including ones skipped during execute. The
                // first one not installed fails the group with 120 and status 7, and
                // handleComplete is then not called.
                fileList.forEach {
                    val installed = localUnitChecker.isLocalInstalled(it.unitId.toString())
                    if (!installed) {
                        LogUtil.debug(TAG, "verifyInstallState failed file: $it")
                        notifyFail(120)
                        notifyStatus(7)
                        return@launch
                    }
                }
                handleComplete()
            }
        }
    }
}
