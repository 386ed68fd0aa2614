/*
 * Runs the middle-priority slice, which tracks total downloaded bytes across its units and
 * rechecks temperature each time that total reaches another 300 MB step. onUnitProgress stores
 * per-unit progress. onFileDone adds a finished unit's size to downloadedBytes and drops its
 * in-flight entry, so the total is finished bytes plus bytes still in flight. startDownload uses a
 * limit of 37, or 40 when the sleep state is nonzero, before handing over to the base class. A
 * failed check at start, or a reading above 37 at a 300 MB step, cancels parentTask. The parent
 * slice, if any, is a LowPrioritySliceTask, and downloadType is 2.
 */
package com.oplus.rensalia.download.manager.priority

import android.content.Context
import android.util.Log
import app.download.request.DownloadRequest
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.manager.task.PriorityDownloadTask
import com.oplus.rensalia.downloadmanager.data.AIFile
import java.util.concurrent.ConcurrentHashMap

internal class MiddlePrioritySliceTask(
    context: Context,
    groupName: String,
    request: DownloadRequest,
    fileList: ArrayList<AIFile>,
    parentTask: PriorityDownloadTask,
    parentSlice: LowPrioritySliceTask?
) : AbsPriorityDownloadSlice(context, groupName, request, fileList, parentTask, parentSlice) {

    companion object {}

    init {
        // Only unit ids are logged here, without file names.
        val list = ArrayList<Int>(fileList.size)
        fileList.forEach { file ->
            list.add(file.unitId)
        }
        if (LogUtil.logLevel <= Log.DEBUG) {
            Log.d("RensaLia-MiddlePrioritySlice", "download task info: $list")
        }
    }

    /** 存储每个unitId的累计获得的数值 */
    private val unitDownloadedBytes: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()

    /** 存储每个unitId的当前数值 */
    private val unitCurrentBytes: ConcurrentHashMap<Int, Long> = ConcurrentHashMap()

    /**
     * Sum of the bytes reported by onFileDone for finished units; the in-flight bytes of each unit
     * are added on top of this when reporting.
     */
    private var downloadedBytes: Long = 0L
    /**
     * Time in milliseconds of the last total computation, used for the one-second throttle.
     */
    private var lastReportTime: Long = 0L
    private val priority = 2
    /**
     * Size in MB at the last 300 MB step that triggered a temperature check; starts at 0, so the
     * first check comes at 300 MB.
     */
    private var lastReportedMb = 0

    override fun onUnitProgress(unitId: Int, unitDownloaded: Long, unitCurrent: Long) {
        unitDownloadedBytes[unitId] = unitDownloaded
        unitCurrentBytes[unitId] = unitCurrent
        val now = System.currentTimeMillis()
        // At most one total is computed per 1000 ms. Calls in between only refresh the two maps.
        if (now - lastReportTime >= 1000) {
            lastReportTime = now
            var totalUnitBytes: Long = downloadedBytes
            val allCurrentBytes = LinkedHashMap<Int, Long>()
            // Units with a current value of 0 or less are left out of the sum.
            unitCurrentBytes.entries.forEach {
                if (it.value > 0L) {
                    allCurrentBytes[it.key] = it.value
                }
            }
            allCurrentBytes.entries.forEach {
                totalUnitBytes += it.value
            }
            // Long division truncates before the conversion, for example 367001600 bytes gives
            // 350.
            val sizeMb = (totalUnitBytes / 1024 / 1024 * 1.0).toInt()
            // This fires only when the total reaches a higher multiple of 300. With lastReportedMb
            // at 0, a total of 299 is skipped. A total of 305 fires (1 > 0) and stores 305. A
            // total of 450 is then skipped (1 vs 1), and 610 fires (2 > 1).
            if (lastReportedMb != sizeMb && sizeMb >= 300
                && sizeMb > lastReportedMb && (sizeMb / 300 * 1.0).toInt() > (lastReportedMb / 300 * 1.0).toInt()
            ) {
                lastReportedMb = sizeMb
                // A null reading counts as 0, so the download goes ahead.
                val mainCpuTemperature = drateLin.getTemperature() ?: 0f
                if (mainCpuTemperature > 37f) {
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i("RensaLia-MiddlePrioritySlice", "middle priority task must be stop because current temperature is $mainCpuTemperature, download size ${sizeMb}Mb")
                    }
                    parentTask.cancel()
                } else {
                    if (LogUtil.logLevel <= Log.INFO) {
                        Log.i("RensaLia-MiddlePrioritySlice", "middle priority task downloaded size ${sizeMb}Mb, current temperature is $mainCpuTemperature, go ahead")
                    }
                }
            }
        }
    }

    override fun onFileDone(unitId: Int, path: String, bytes: Long) {
        // A unit whose stored value is already 0 is skipped, so a repeated done call after the
        // reset adds nothing until new progress stores a nonzero value.
        val value = unitDownloadedBytes[unitId]
        if (value == null || value != 0L) {
            unitDownloadedBytes[unitId] = 0L
            unitCurrentBytes.remove(unitId)
            downloadedBytes += bytes
        }
    }

    override val downloadType: Int
        get() = priority

    override fun startDownload() {
        // The limit is 37 when getSleepState() is null or its state is 0, and 40 otherwise.
        var maxTemperature = 37.0F
        if ((drateLin.getSleepState()?.state ?: 0L) != 0L) {
            maxTemperature = 40.0F
        }
        val isTemperatureAvailable = isTemperatureAvailable(maxTemperature)
        if (!isTemperatureAvailable) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-MiddlePrioritySlice", "middle priority task can't be start because of temperature")
            }
            parentTask.cancel()
            return
        }
        // These checks run only while parentStarted is false.
        if (!parentStarted && (!isGameModeAllowed() || !isAppAvailable() || !isBatteryAvailable())) {
            if (LogUtil.logLevel <= Log.INFO) {
                Log.i("RensaLia-MiddlePrioritySlice", "middle priority task can't be start")
            }
            parentTask.cancel()
            return
        }
        super.startDownload()
    }
}
