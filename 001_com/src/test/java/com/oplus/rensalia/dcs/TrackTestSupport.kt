package com.oplus.rensalia.dcs

import com.oplus.statistics.OplusTrack
import java.util.concurrent.LinkedBlockingQueue
import org.koin.core.context.GlobalContext

/**
 * The records of [eventId] that reach the statistics agent, once the started program's DCS module
 * has switched tracking on (from its start-up coroutine).
 */
fun trackedRecords(eventId: String): LinkedBlockingQueue<OplusTrack.Record> {
    val tracker = GlobalContext.get().get<DcsTrackManager>()
    val deadline = System.currentTimeMillis() + 20_000
    while (!tracker.ready && System.currentTimeMillis() < deadline) Thread.sleep(50)
    return LinkedBlockingQueue<OplusTrack.Record>().also { records ->
        OplusTrack.setRecordListener { if (it.eventId == eventId) records.add(it) }
    }
}
