/*
 * Decides whether the highest-priority download slice may start, and otherwise leaves the transfer
 * itself to AbsPriorityDownloadSlice. startDownload first checks a temperature limit. Only when
 * parentStarted is false does it also check game mode, app and battery state. Any failed check
 * cancels parentTask instead of starting. The optional parent slice is a MiddlePrioritySliceTask,
 * and downloadType reports 1.
 */
package com.oplus.rensalia.download.manager.priority

import android.content.Context
import android.util.Log
import app.download.request.DownloadRequest
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.manager.task.PriorityDownloadTask
import com.oplus.rensalia.downloadmanager.data.AIFile

internal class HighPrioritySliceTask(
    context: Context,
    groupName: String,
    request: DownloadRequest,
    fileList: ArrayList<AIFile>,
    parentTask: PriorityDownloadTask,
    parentSlice: MiddlePrioritySliceTask?
) : AbsPriorityDownloadSlice(context, groupName, request, fileList, parentTask, parentSlice) {

    companion object

    private val priority = 1

    init {
        // The (unitId, fileName) pairs exist only for the debug log below, but they are built even
        // when that log level is off.
        val list = ArrayList<Pair<Int, String?>>(fileList.size)
        fileList.forEach { file ->
            list.add(Pair(file.unitId, file.fileName))
        }
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-HighPrioritySlice", "download task info: $list")
        }
    }

    /**
     * This class adds no temperature check while downloading, unlike the middle and low slices;
     * progress and file completion are ignored here.
     */
    override fun onUnitProgress(unitId: Int, downloadedSize: Long, currentSize: Long) {
    }

    override fun onFileDone(unitId: Int, path: String, bytes: Long) {
    }

    override val downloadType: Int
        get() = priority

    override fun startDownload() {
        // The limit is 39 when getSleepState() is null or its state is 0, and 42 for any nonzero
        // state.
        var maxTemperature = 39.0F
        if ((drateLin.getSleepState()?.state ?: 0L) != 0L) {
            maxTemperature = 42.0F
        }
        val isTemperatureAvailable = isTemperatureAvailable(maxTemperature)
        if (!isTemperatureAvailable) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-HighPrioritySlice", "high priority task can't be start because of temperature")
            }
            parentTask.cancel()
            return
        }
        // These checks apply only before the parent task has started; a restart after
        // parentStarted is set skips them and only the temperature check remains.
        if (!parentStarted && (!isGameModeAllowed() || !isAppAvailable() || !isBatteryAvailable())) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-HighPrioritySlice", "high priority task can't be start")
            }
            parentTask.cancel()
            return
        }
        // Reached only when every check passed, since each failure path returns after cancelling.
        super.startDownload()
    }
}
