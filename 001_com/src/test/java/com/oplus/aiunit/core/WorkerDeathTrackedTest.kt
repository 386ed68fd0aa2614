/*
 * Runs an OAP unit on a worker, then plays Android dropping the worker connection by calling
 * onServiceDisconnected on each bound ServiceProcessConnectionListener. trackedRecords gives a
 * queue of records tracked under proc_error. The test polls it for up to 20 s and checks the
 * single data map of the record it gets.
 */
package com.oplus.aiunit.core

import android.content.ComponentName
import com.oplus.rensalia.dcs.trackedRecords
import com.oplus.rensalia.schedule.runtime.ServiceProcessConnectionListener
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess79
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The worker process running a client's unit dies (Android drops the program's connection to it):
 * the program counts the unexpected loss as a process error and tracks it into the statistics agent.
 */
@RunWith(RobolectricTestRunner::class)
class WorkerDeathTrackedTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        stopKoin()
    }

    @Test
    fun workerDeathIsTrackedAsProcessError() {
        val support = WorkerTestSupport(app, "test_death_detect")
        support.runOapUnit(990401, "test_death_unit", "test-death-config")
        // The queue is taken before the disconnect that is expected to fill it.
        val records = trackedRecords("proc_error")

        // Robolectric keeps the connections the program bound; only the worker listeners are
        // picked out, and each is told its ServiceProcess79 component went away.
        val connections = shadowOf(app).boundServiceConnections.filterIsInstance<ServiceProcessConnectionListener>()
        assertTrue(connections.isNotEmpty())
        connections.forEach { it.onServiceDisconnected(ComponentName(app, ServiceProcess79::class.java)) }

        val record = records.poll(20, TimeUnit.SECONDS)
        assertNotNull(record)
        // The record has exactly one data map: c holds the error code 1001, and uil names the unit
        // the worker ran.
        assertEquals("1001", record!!.data.single()["c"])
        assertTrue(record.data.single()["uil"]!!.contains("test_death_unit"))
    }
}
