/*
 * Turns per-file transfer events from the download engine into updates on a SimpleDownloadTask.
 * Every callback builds a key from the file id and index and looks up the matching AIFile,
 * returning silently when none is mapped. It then writes a numeric marker for that file's unit
 * into task.priorities. notifyRetry reads that shared map to decide whether to start installs or
 * complete the task. Start, retry and status events also send a download result report and a
 * DownloadStats event to the task's config service; error sends only the stats, and cancel, pause
 * and progress only reset the marker to 0.
 */
package com.oplus.rensalia.download.manager.task

import app.callback.TransferNotifier
import app.report.StatisticListener
import app.stats.DownloadStats
import com.oplus.rensalia.base.thread.InstallThreadScope
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.dratelin.SystemStateProvider
import kotlinx.coroutines.launch

/**
 * filesByKey and downloadedBytes are both keyed by the same "fileId-index" string that every
 * callback builds; a file with no entry in downloadedBytes is read as having 0 prior bytes, and
 * reportEnabled is passed through unchanged as the stats downloadType.
 */
internal class FileEventListener(
    private val filesByKey: Map<String, AIFile>,
    private val task: SimpleDownloadTask,
    private val reportEnabled: Boolean,
    private val downloadedBytes: Map<String, Long>
) : TransferNotifier {

    /**
     * Start, retry and status build their stats the same way: configService.value and
     * drateLinService.value are cast with as, so a value of another type throws
     * ClassCastException; a missing temperature is sent as 0.0f, and the second element of the
     * battery pair is truncated to Int.
     */
    override fun notifyStart(index: Int, fileId: String) {
        // For fileId "abc" and index 3 the key is "abc-3"; it must match a key the owner put into
        // filesByKey, or the return below drops the event.
        val fileKey = "$fileId-$index"
        val aiFile = filesByKey[fileKey] ?: return
        // Markers are plain Ints in one map shared by all files of the task, so a later event for
        // the same unit overwrites this value.
        task.priorities[aiFile.unitId] = 4
        // The engine's downloaded byte count for the unit. The report below gets that count minus
        // the bytes already recorded for this file.
        var cacheSize = task.downloadEngine
            .getCacheSize(
                aiFile.unitVersion.toInt(),
                aiFile.unitId.toString()
            )
        // A file with any prior bytes is reported with the resume flag true; with no entry or 0
        // bytes the flag is false.
        val downloadedSize = downloadedBytes[fileKey] ?: 0L
        // The result report subtracts the prior bytes from the engine cache size, while the stats
        // event subtracts them from fileSize; for example, fileSize 1000, cache 700 and prior 400
        // give 300 and 600.
        SimpleDownloadTask.reportDownloadResult(task,
            aiFile.unitId,
            aiFile.unitVersion,
            111,
            downloadedSize > 0,
            aiFile.fileSize,
            cacheSize - downloadedSize,
            true)
        (task.configService.value as StatisticListener).onStatistic(
            DownloadStats(
                oaxID = aiFile.unitId,
                oaxVersion = aiFile.unitVersion,
                publishVersion = aiFile.publishVersion,
                eventType = 2,
                statusCode = 111,
                duration = System.currentTimeMillis() - task.startTime,
                totalSize = aiFile.fileSize,
                downloadSize = aiFile.fileSize - downloadedSize,
                downloadType = reportEnabled,
                network = (task.drateLinService.value as SystemStateProvider).getNetworkType(),
                temperature = (task.drateLinService.value as SystemStateProvider).getTemperature() ?: 0.0f,
                battery = (task.drateLinService.value as SystemStateProvider).getBatteryState().second.toFloat().toInt(),
                memory = (task.drateLinService.value as SystemStateProvider).getProcessMemory(),
            )
        )
    }

    /**
     * Cancel, pause, progress and error all reset the marker to 0, and while any unit holds 0 the
     * onInstall broadcast in notifyRetry is held back.
     */
    override fun notifyCancel(index: Int, fileId: String) {
        val fileKey = "$fileId-$index"
        val aiFile = filesByKey[fileKey] ?: return
        task.priorities[aiFile.unitId] = 0
    }

    /**
     * Error stats use a fixed duration and remainingSize of 0 and type 1, unlike the other events,
     * which measure from task.startTime.
     */
    override fun notifyError(index: Int, fileId: String) {
        val fileKey = "$fileId-$index"
        val aiFile = filesByKey[fileKey] ?: return
        task.priorities[aiFile.unitId] = 0
        (task.configService.value as StatisticListener).onStatistic(
            DownloadStats(
                oaxID = aiFile.unitId,
                oaxVersion = aiFile.unitVersion,
                publishVersion = aiFile.publishVersion,
                eventType = 1,
                statusCode = 0,
                duration = 0L,
                totalSize = aiFile.fileSize,
                downloadSize = 0L,
                downloadType = reportEnabled,
                network = (task.drateLinService.value as SystemStateProvider).getNetworkType(),
                temperature = (task.drateLinService.value as SystemStateProvider).getTemperature() ?: 0.0f,
                battery = (task.drateLinService.value as SystemStateProvider).getBatteryState().second.toFloat().toInt(),
                memory = (task.drateLinService.value as SystemStateProvider).getProcessMemory(),
            )
        )
    }

    override fun notifyPause(index: Int, fileId: String) {
        val fileKey = "$fileId-$index"
        val aiFile = filesByKey[fileKey] ?: return
        task.priorities[aiFile.unitId] = 0
    }

    override fun notifyProgress(fileId: String, index: Int, downloadedBytes: Long, totalSize: Long, speed: Long) {
        val fileKey = "$fileId-$index"
        val aiFile = filesByKey[fileKey] ?: return
        task.priorities[aiFile.unitId] = 0
    }

    /**
     * The local path is handed to executeInstall, and the resume flag goes to the result report as
     * it arrives.
     */
    override fun notifyRetry(fileIndex: Int, fileId: String, path: String, isResume: Boolean) {
        val fileKey = "$fileId-$fileIndex"
        val aiFile = filesByKey[fileKey] ?: return
        val downloadedSize = downloadedBytes[fileKey] ?: 0L
        // Marking this unit 2 before the checks below means it already counts toward the all-files
        // condition.
        task.priorities[aiFile.unitId] = 2
        // Either install this file right away, or finish once every pending file is downloaded
        if (task.request.enableAutoInstall) {
            // onInstall fires only when at least one unit holds 1 or 5 and no unit holds 0; for
            // example, markers {2, 5} fire it and {2, 5, 0} do not. Each later retry event that
            // still meets the condition fires it again.
            if (task.priorities.values.any { it == 1 || it == 5 }
                && !task.priorities.values.contains(0)) {
                task.callbacks.values.forEach { callback -> callback.onInstall() }
            }
            // executeInstall is launched on the install scope whether or not onInstall fired, so
            // the reports below may run before or alongside the install.
            InstallThreadScope.INSTALL.launch {
                task.executeInstall(
                    aiFile,
                    path,
                    downloadedSize
                )
            }
        } else if (task.pendingFiles.all { task.priorities[it.unitId] == 2 }) {
            // An empty pendingFiles list satisfies all, so handleComplete runs then too; a pending
            // unit with no marker yields null rather than 2 and holds completion back.
            task.handleComplete()
        }

        // Here the result report subtracts from fileSize instead of the engine cache size, so both
        // reports carry the same remaining count.
        SimpleDownloadTask.reportDownloadResult(task,
            aiFile.unitId,
            aiFile.unitVersion,
            0,
            isResume,
            aiFile.fileSize,
            aiFile.fileSize - downloadedSize,
            true)
        (task.configService.value as StatisticListener).onStatistic(
            DownloadStats(
                oaxID = aiFile.unitId,
                oaxVersion = aiFile.unitVersion,
                publishVersion = aiFile.publishVersion,
                eventType = 2,
                statusCode = 0,
                duration = System.currentTimeMillis() - task.startTime,
                totalSize = aiFile.fileSize,
                downloadSize = aiFile.fileSize - downloadedSize,
                downloadType = reportEnabled,
                network = (task.drateLinService.value as SystemStateProvider).getNetworkType(),
                temperature = (task.drateLinService.value as SystemStateProvider).getTemperature() ?: 0.0f,
                battery = (task.drateLinService.value as SystemStateProvider).getBatteryState().second.toFloat().toInt(),
                memory = (task.drateLinService.value as SystemStateProvider).getProcessMemory(),
            )
        )
    }

    override fun notifyStatus(index: Int, downloadStatus: Int, fileId: String) {
        val fileKey = "$fileId-$index"
        val aiFile = filesByKey[fileKey] ?: return
        // Marker 3 neither blocks nor enables the onInstall check, but it holds completion back
        // until the unit later reaches 2.
        task.priorities[aiFile.unitId] = 3
        val cacheSize = task.downloadEngine
            .getCacheSize(
                aiFile.unitVersion.toInt(),
                aiFile.unitId.toString()
            )
        val downloadedSize = downloadedBytes[fileKey] ?: 0L
        // The engine's status code is reported as received, and the last flag is false here, while
        // start and retry pass true.
        SimpleDownloadTask.reportDownloadResult(task,
            aiFile.unitId,
            aiFile.unitVersion,
            downloadStatus,
            downloadedSize > 0,
            aiFile.fileSize,
            cacheSize - downloadedSize,
            false)
        (task.configService.value as StatisticListener).onStatistic(
            DownloadStats(
                oaxID = aiFile.unitId,
                oaxVersion = aiFile.unitVersion,
                publishVersion = aiFile.publishVersion,
                eventType = 2,
                statusCode = downloadStatus,
                duration = System.currentTimeMillis() - task.startTime,
                totalSize = aiFile.fileSize,
                downloadSize = aiFile.fileSize - downloadedSize,
                downloadType = reportEnabled,
                network = (task.drateLinService.value as SystemStateProvider).getNetworkType(),
                temperature = (task.drateLinService.value as SystemStateProvider).getTemperature() ?: 0.0f,
                battery = (task.drateLinService.value as SystemStateProvider).getBatteryState().second.toFloat().toInt(),
                memory = (task.drateLinService.value as SystemStateProvider).getProcessMemory(),
            )
        )
    }
}
