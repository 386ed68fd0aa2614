/*
 * Computes a memory-pressure level for this app's own processes, acting as a no-argument function
 * that returns ITrackData. It sums the total PSS of every running process whose name contains the
 * package name and divides the sum by a fixed constant. The ratio maps to a level from 1 to 4, and
 * the result is null when the ratio is 0.6 or lower.
 */
package com.oplus.rensalia.dratelin.publisher

import android.app.ActivityManager
import android.content.Context
import com.oplus.rensalia.third.dcs.data.ITrackData
import track.quality.MemoryTrackData

internal class MemoryTrackTask(private val publisher: MemoryPublisher) : () -> ITrackData? {
    override fun invoke(): ITrackData? {
        val activityManager = publisher.context.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager
        var totalSize = 0L
        val trackInfo = arrayListOf<Pair<String, Long>>()
        // map is used only for its side effects; the contains check also matches sub-processes
        // whose names include the package name.
        activityManager.runningAppProcesses.map {
            if (it.processName.contains(publisher.context.packageName)) {
                activityManager.getProcessMemoryInfo(intArrayOf(it.pid)).forEach { memInfo ->
                    val pss = memInfo.totalPss.toLong()
                    totalSize += pss
                    trackInfo.add(Pair(it.processName, pss))
                }
            }
        }
        return Pair(trackInfo, totalSize).let {
            val percentage = it.second / 3670016.0
            // A total of 2,700,000 gives about 0.736, which is level 2; a ratio of 0.6 or lower
            // yields no data.
            val level = when {
                percentage > 0.9 -> 4
                percentage > 0.8 -> 3
                percentage > 0.7 -> 2
                percentage > 0.6 -> 1
                else -> null
            }
            level?.let { l -> MemoryTrackData(it.first, l) }
        }
    }
}
