/*
 * Runs the lowest-priority slice with the tightest temperature limits of the three slices. It
 * refuses to start above 36, or above 39 when the sleep state is nonzero. After each finished file
 * it cancels parentTask if the temperature reading exceeds 36. It passes null as its parent slice,
 * so it can only sit below a MiddlePrioritySliceTask, and it reports downloadType 3. The
 * game-mode, app and battery checks at start apply only while parentStarted is false.
 */
package com.oplus.rensalia.download.manager.priority

import android.content.Context
import android.util.Log
import app.download.request.DownloadRequest
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.manager.task.PriorityDownloadTask
import com.oplus.rensalia.downloadmanager.data.AIFile

internal class LowPrioritySliceTask(
    context: Context,
    groupName: String,
    request: DownloadRequest,
    fileList: ArrayList<AIFile>,
    parentTask: PriorityDownloadTask
) : AbsPriorityDownloadSlice(context, groupName, request, fileList, parentTask, null) {

    companion object

    private val priority = 3

    init {
        // Pairs of unit id and file name, used only for the debug log below.
        val list = ArrayList<Pair<Int, String?>>(fileList.size)
        fileList.forEach { file ->
            list.add(Pair(file.unitId, file.fileName))
        }
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-LowPrioritySlice", "download task info: $list")
        }
    }

    /**
     * Per-unit progress is ignored; temperature is checked only between files.
     */
    override fun onUnitProgress(unitId: Int, downloadedSize: Long, currentSize: Long) {
    }

    override fun onFileDone(unitId: Int, path: String, bytes: Long) {
        // A null reading counts as 0 and never stops the task. The 36 bound here is fixed and is
        // not raised by the sleep state, so a reading of 37.5 cancels even while sleeping, though
        // startDownload would accept up to 39.
        val mainCpuTemperature = drateLin.getTemperature()
        if (mainCpuTemperature ?: 0f > 36f) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-LowPrioritySlice", "low priority task must be stop because current temperature is $mainCpuTemperature")
            }
            parentTask.cancel()
        }
    }

    override val downloadType: Int
        get() = priority

    override fun startDownload() {
        // The limit is 36 when getSleepState() is null or its state is 0, and 39 otherwise.
        var maxTemperature = 36.0F
        if ((drateLin.getSleepState()?.state ?: 0L) != 0L) {
            maxTemperature = 39.0F
        }
        val isTemperatureAvailable = isTemperatureAvailable(maxTemperature)
        if (!isTemperatureAvailable) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-LowPrioritySlice", "low priority task can't be start because of temperature")
            }
            parentTask.cancel()
            return
        }
        // A failure here or in the temperature check cancels the whole parent task, not only this
        // slice.
        if (!parentStarted && (!isGameModeAllowed() || !isAppAvailable() || !isBatteryAvailable())) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-LowPrioritySlice", "low priority task can't be start")
            }
            parentTask.cancel()
            return
        }
        super.startDownload()
    }
}
