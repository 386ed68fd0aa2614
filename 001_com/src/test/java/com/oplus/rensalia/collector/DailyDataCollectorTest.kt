package com.oplus.rensalia.collector

import com.oplus.rensalia.dcs.trackedRecords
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
        stopKoin()
    }

    @Test
    fun dailyRecordsAreSentFromStartAndHeartbeatAndTheUploadIsNoted() {
        val records = trackedRecords("daily_data", "download_satisfy")
        val sent = listOfNotNull(records.poll(40, TimeUnit.SECONDS), records.poll(10, TimeUnit.SECONDS))
            .associateBy { it.eventId }
        val daily = sent["daily_data"]
        assertNotNull(daily)
        val startUp = daily!!.data.single()["startUp"]!!
        assertTrue(startUp, startUp.toLong() <= System.currentTimeMillis())

        val store = DailyDataCollector.getDailyStore()
        // The one heartbeat written at the start makes one online span, up to the upload.
        val lifeTime = sent["download_satisfy"]!!.data.single()["lifeTime"]!!
        assertTrue(lifeTime, Regex("\\d+_\\d+").matches(lifeTime))
        assertTrue(store.getLong("lastUploadTime", 0) > 0)
        assertNull(store.getString("startUpData", null))
        assertNull(store.getString("heartbeat_timeline", null))
    }
}
