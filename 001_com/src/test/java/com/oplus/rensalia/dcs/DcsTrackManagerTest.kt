@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.oplus.rensalia.dcs

import android.content.Intent
import com.oplus.aiunit.core.IService
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import java.util.concurrent.TimeUnit
import app.hash.StringHasher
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

    @Test
    fun refusedDriveIsTrackedAsUnitLoad() {
        val records = trackedRecords("unit_load")

        // A client that is not authorized drives a unit through the started program's service.
        val service = Robolectric.buildService(RensaLiaService::class.java).create().get()
        IService.Stub.asInterface(service.onBind(Intent())).drive(ParamPackage().apply {
            setParam("package::package_name", "com.example.client")
            setParam("package::unit_name", "image_deblur")
        })

        val record = records.poll(20, TimeUnit.SECONDS)
        assertNotNull(record)
        assertEquals("unit_performance", record!!.logTag)
        assertEquals("com.example.client", record.data.single()["call_pkg"])
        assertEquals(ErrorCode.kErrorAuthorizeFail.value().toString(), record.data.single()["code"])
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
}
