package com.oplus.rensalia.collector

import com.oplus.rensalia.dcs.trackedRecords
import com.oplus.statistics.OplusTrack
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * The started program (App from the manifest) notes its start and a heartbeat, and ten seconds
 * later, no upload having been noted in the last 24 h, sends the daily record and the timeline
 * record built from them to the statistics agent, then notes the upload and clears what it sent.
 */
@RunWith(RobolectricTestRunner::class)
class DailyDataCollectorTest {

    @After
    fun stop() {
        OplusTrack.setRecordListener(null)
        stopKoin()
    }

    @Test
    fun dailyRecordsAreSentFromStartAndHeartbeatAndTheUploadIsNoted() {
        val daily = trackedRecords("daily_data").poll(40, TimeUnit.SECONDS)
        assertNotNull(daily)
        val startUp = daily!!.data.single()["startUp"]!!
        assertTrue(startUp, startUp.toLong() <= System.currentTimeMillis())

        val store = DailyDataCollector.getDailyStore()
        val until = System.currentTimeMillis() + 10_000
        var timeline: OplusTrack.Record? = null
        while (timeline == null && System.currentTimeMillis() < until) {
            timeline = OplusTrack.drainRecords().firstOrNull { it.eventId == "download_satisfy" }
            Thread.sleep(50)
        }
        // The one heartbeat written at the start makes one online span, up to the upload.
        val lifeTime = timeline!!.data.single()["lifeTime"]!!
        assertTrue(lifeTime, Regex("\\d+_\\d+").matches(lifeTime))
        assertTrue(store.getLong("lastUploadTime", 0) > 0)
        assertNull(store.getString("startUpData", null))
        assertNull(store.getString("heartbeat_timeline", null))
    }
}
