/*
 * Bundles system memory from ActivityManager, a MemInfo reading and one process's usage under
 * EventId.MEMORY; all three start null and are filled in by whoever sends it.
 */
package dratelin.event

import android.app.ActivityManager
import app.event.AIEvent
import app.meminfo.MemInfo
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.dratelin.data.EventId

class MemoryEvent : AIEvent(EventId.MEMORY) {
    var systemMemory: ActivityManager.MemoryInfo? = null
    var sharedMemory: MemInfo? = null
    var currentProcess: ProcessMemory? = null

    companion object {

    }

    /**
     * A totalMem of 8589934592 bytes prints as 8.00 followed by Utils.sizeUnit(); a null
     * systemMemory makes the let yield null, printing aMem:null.
     */
    override fun toString(): String {
        // Sizes are shown in GiB (1073741824 bytes)
        return "MemoryEvent(aMem:${systemMemory?.let {
            "[totalMem:${String.format("%.2f", it.totalMem / 1073741824.0)}${Utils.sizeUnit()}, availMem:${String.format("%.2f", it.availMem / 1073741824.0)}${Utils.sizeUnit()}]"
        }}, sMem:${Utils.formatMemInfo(sharedMemory)}. cur:${currentProcess})"
    }
}
