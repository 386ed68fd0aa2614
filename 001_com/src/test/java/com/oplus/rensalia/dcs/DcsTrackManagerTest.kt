@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.oplus.rensalia.dcs

import android.content.Intent
import com.oplus.aiunit.core.IService
import com.oplus.aiunit.core.ParamPackage
import java.util.concurrent.TimeUnit
import app.hash.StringHasher
import java.util.concurrent.LinkedBlockingQueue
import l5.TrackSdk
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties
import com.oplus.rensalia.core.RensaLiaService

/**
 * After the program's start, a client that drives a unit without being authorized is refused, and
 * the refused unit load is tracked through the DCS manager into the statistics agent.
 */
@RunWith(RobolectricTestRunner::class)
class DcsTrackManagerTest {

    @After
    fun stop() {
        stopKoin()
    }

    /** A client that is not authorized drives a unit through the started program's service. */
    private fun refusedDrive() = ParamPackage().apply {
        setParam("package::package_name", "com.example.client")
        setParam("package::unit_name", "image_deblur")
        val service = Robolectric.buildService(RensaLiaService::class.java).create().get()
        IService.Stub.asInterface(service.onBind(Intent())).drive(this)
    }

    @Test
    fun refusedDriveIsTrackedAsUnitLoad() {
        val records = trackedRecords("unit_load")

        val param = refusedDrive()

        val record = records.poll(20, TimeUnit.SECONDS)
        assertNotNull(record)
        assertEquals("unit_performance", record!!.logTag)
        assertEquals("com.example.client", record.data.single()["call_pkg"])
        assertEquals(param.getParamInt("package::error_code").toString(), record.data.single()["code"])
    }

    @Test
    fun userSampledEventsKeepTheirDecisionAcrossCalls() {
        val tracker = GlobalContext.get().get<DcsTrackManager>()
        val decisions = (1..200).map { tracker.shouldSample(4, 1, "event_$it") }
        // Decided by the user's seed and the event id, not remembered: the same again without the cache.
        StringHasher.cache.clear()
        assertEquals(decisions, (1..200).map { tracker.shouldSample(4, 1, "event_$it") })
        // About one event in four is kept.
        assertTrue(decisions.count { it } in 25..75)
    }

    @Test
    fun storedRecordsAreUploadedInOneBatchAndKeptWhileTheUploadFails() {
        trackedRecords("unit_load") // returns once tracking is on
        // Each batch the upload server receives, as its number of unit_load records; it refuses until [accept].
        val batches = LinkedBlockingQueue<Int>()
        var accept = false
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val batch = JSONArray(request.body.readUtf8())
                batches.add((0 until batch.length()).count { batch.getJSONObject(it).getString("eventID") == "unit_load" })
                return MockResponse().setResponseCode(if (accept) 200 else 503)
            }
        }
        ShadowSystemProperties.override(TrackSdk.UPLOAD_URL_PROPERTY, server.url("/upload").toString())
        fun nextBatchWith(count: Int) = generateSequence { batches.poll(20, TimeUnit.SECONDS) }.first { it >= count }

        refusedDrive()
        assertEquals(1, nextBatchWith(1))
        // The refused record is sent again in one batch with the next one, and after that no more.
        accept = true
        refusedDrive()
        assertEquals(2, nextBatchWith(2))
        refusedDrive()
        assertEquals(1, nextBatchWith(1))
        server.shutdown()
    }
}
