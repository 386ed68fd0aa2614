/*
 * Turns the engine's per-file notifications into state codes in the slice's fileStates and into
 * tracking records. Each call rebuilds the "fileId-unitVersion" key and ignores files not in
 * fileMap. Start sets 4 and status sets 3, while pause, error, progress and cancel set 0.
 * notifyRetry sets 2 and passes the file to handleFileFinished, the only path that leads to the
 * next priority level. offsetMap holds cache sizes from before the run, so a size minus its offset
 * is what this run fetched.
 */
package com.oplus.rensalia.download.manager.priority

import android.app.KeyguardManager
import android.content.Context
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import app.callback.TransferNotifier
import com.oplus.rensalia.base.thread.InstallThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.downloadmanager.data.AIFile
import kotlinx.coroutines.launch

internal class PriorityFileCallback(
    private val fileMap: Map<String, AIFile>,
    private val slice: AbsPriorityDownloadSlice,
    private val offsetMap: Map<String, Long>
) : TransferNotifier {
    override fun notifyStart(unitVersion: Int, fileId: String) {
        val aiFile = fileMap["$fileId-$unitVersion"] ?: return
        slice.fileStates[aiFile.unitId] = 4
        val unitKey = slice.engine.getCacheSize(aiFile.unitVersion.toInt(), aiFile.unitId.toString())
        // A file that had cached bytes at start is reported as resumed; actualSize is the cache
        // now minus the cache at start, so 400 now and 300 before gives 100.
        val offset = offsetMap["$fileId-$unitVersion"] ?: 0L
        AbsPriorityDownloadSlice.reportFileTrack(
            slice = slice,
            unitId = aiFile.unitId,
            unitVersion = aiFile.unitVersion,
            state = 111,
            isResumable = offset > 0L,
            expectedSize = aiFile.fileSize,
            actualSize = unitKey - offset,
            isFinished = true
        )
    }

    override fun notifyPause(unitVersion: Int, fileId: String) {
        val key = "$fileId-$unitVersion"
        val aiFile = fileMap[key] ?: return
        LogUtil.debug("AbsPriorityDownloadSlice", "onConnect: $key, file.fileSize: ${aiFile.fileSize}")
        // Checks device state only for silent requests, after one auto download has succeeded, and
        // for files larger than 50 MiB; any other pause just sets state 0.
        if (slice.request.silence && AutoDownloadUnitStore.isAutoDownloadSuccessOnce()
            && aiFile.fileSize > (50 * 1024 * 1024)
        ) {
            val context = slice.context
            // A null receiver returns the current sticky battery broadcast without registering
            // anything; a null result becomes status -1, which counts as not charging, while full
            // counts as charging.
            val batteryStatus = context.registerReceiver(
                null,
                IntentFilter("android.intent.action.BATTERY_CHANGED")
            )
            val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL
            LogUtil.debug("StatusUtil", "isCharging: $isCharging")
            if (isCharging) {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val keyguardManager =
                    context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                val state =
                    if (!powerManager.isInteractive) 0 // Screen off
                    else if (keyguardManager.isKeyguardLocked) 1 // Locked
                    else 2 // Unlocked
                LogUtil.debug("StatusUtil", "screen state: $state")
                // Only screen-off keeps the download going: a locked or unlocked screen cancels
                // the whole parentTask, while state 0 just marks the file 0.
                if (!(state == 0)) {
                    // compareAndSet lets only the first failing file cancel parentTask; later ones
                    // only log.
                    if (slice.cancelled.compareAndSet(false, true)) {
                        LogUtil.info(
                            "AbsPriorityDownloadSlice",
                            "cancel entire priority download: silence large file screen/charging check failed"
                        )
                        slice.parentTask.cancel()
                    }
                    LogUtil.info(
                        "AbsPriorityDownloadSlice",
                        "status change, cant download silence. cancel download"
                    )
                } else slice.fileStates[aiFile.unitId] = 0
            } else {
                // Not charging cancels the whole parentTask in the same way.
                if (slice.cancelled.compareAndSet(false, true)) {
                    LogUtil.info(
                        "AbsPriorityDownloadSlice",
                        "cancel entire priority download: silence large file screen/charging check failed"
                    )
                    slice.parentTask.cancel()
                }
                LogUtil.info(
                    "AbsPriorityDownloadSlice",
                    "status change, cant download silence. cancel download"
                )
            }
        } else slice.fileStates[aiFile.unitId] = 0
    }

    /**
     * Marks the file done and runs the finishing path; resumeable is passed on as isCompleted and
     * reported as the breakpoint flag.
     */
    override fun notifyRetry(unitVersion: Int, fileId: String, path: String, resumeable: Boolean) {
        val aiFile = fileMap["$fileId-$unitVersion"] ?: return
        val offset = offsetMap["$fileId-$unitVersion"] ?: 0L
        // Set before handleFileFinished, so its allDone check already counts this file as 2.
        slice.fileStates[aiFile.unitId] = 2
        if (slice.request.enableAutoInstall) {
            // With auto install on, handleFileFinished runs on the INSTALL scope and may finish
            // after this method returns; otherwise it runs inline.
            InstallThreadScope.INSTALL.launch {
                AbsPriorityDownloadSlice.handleFileFinished(slice, 2, aiFile, path, resumeable)
            }
        } else {
            AbsPriorityDownloadSlice.handleFileFinished(slice, 2, aiFile, path, resumeable)
        }
        slice.onFileDone(aiFile.unitId, path, aiFile.fileSize)
        // Code 0 with actualSize equal to fileSize minus the start offset, so a 1000-byte file
        // with 400 cached reports 600.
        AbsPriorityDownloadSlice.reportFileTrack(
            slice = slice,
            unitId = aiFile.unitId,
            unitVersion = aiFile.unitVersion,
            state = 0,
            isResumable = resumeable,
            expectedSize = aiFile.fileSize,
            actualSize = (aiFile.fileSize - offset),
            isFinished = true
        )
    }

    override fun notifyError(unitVersion: Int, fileId: String) {
        val aiFile = fileMap["$fileId-$unitVersion"] ?: return
        slice.fileStates[aiFile.unitId] = 0
    }

    /**
     * Forwards the engine's own state code with isFinished false and marks the file 3.
     */
    override fun notifyStatus(unitVersion: Int, state: Int, fileId: String) {
        val aiFile = fileMap["$fileId-$unitVersion"] ?: return
        slice.fileStates[aiFile.unitId] = 3
        val unitKey = slice.engine.getCacheSize(aiFile.unitVersion.toInt(), aiFile.unitId.toString())
        val offset = offsetMap["$fileId-$unitVersion"] ?: 0L
        AbsPriorityDownloadSlice.reportFileTrack(
            slice = slice,
            unitId = aiFile.unitId,
            unitVersion = aiFile.unitVersion,
            state = state,
            isResumable = offset > 0L,
            expectedSize = aiFile.fileSize,
            actualSize = (unitKey - offset),
            isFinished = false
        )
    }

    override fun notifyProgress(
        fileId: String,
        unitVersion: Int,
        currentSize: Long,
        totalSize: Long,
        speed: Long
    ) {
        val aiFile = fileMap["$fileId-$unitVersion"] ?: return
        slice.fileStates[aiFile.unitId] = 0
        slice.onUnitProgress(aiFile.unitId, currentSize, totalSize)
    }

    override fun notifyCancel(unitVersion: Int, fileId: String) {
        val aiFile = fileMap["$fileId-$unitVersion"] ?: return
        slice.fileStates[aiFile.unitId] = 0
    }
}
