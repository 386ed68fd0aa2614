/*
 * Declares a scheduler for lists of AIFile units. Each list comes with an update event, an event
 * map, an optional heavy-unit config and a preDownload flag. The scheduler also reports idleness,
 * cancels everything and exposes dump info.
 */
package download

import app.event.AIEvent
import com.oplus.rensalia.configuration.data.HeavyUnitsUpdateConfig
import com.oplus.rensalia.downloadmanager.data.AIFile
import com.oplus.rensalia.dump.IDumpInfo
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.UpdateEvent

interface UnitScheduler : IDumpInfo {
    abstract fun submitUnits(
        fileKeys: List<AIFile>,
        overTime: Long,
        updateEvent: UpdateEvent,
        eventMap: Map<EventId, AIEvent>,
        heavyUnitsUpdateConfig: HeavyUnitsUpdateConfig?,
        preDownload: Boolean
    )

    /**
     * Unlike submitUnits, this method takes no overTime and accepts a null event map.
     */
    abstract fun scheduleUnits(
        updateEvent: UpdateEvent,
        fileKeys: List<AIFile>,
        eventMap: Map<EventId, AIEvent>?,
        heavyUnitsUpdateConfig: HeavyUnitsUpdateConfig?,
        preDownload: Boolean
    )

    fun isIdle(): Boolean

    abstract fun cancelAll()
}
