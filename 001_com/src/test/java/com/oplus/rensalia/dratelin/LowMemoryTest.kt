package com.oplus.rensalia.dratelin

import android.app.Application
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.MemoryEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.oplus.aiunit.waitFor

/**
 * Low memory reaching the subscribers of the started program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class LowMemoryTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun lowMemoryPublishesMemorySnapshot() {
        val recorder = recordOnBus(EventId.MEMORY)

        // The memory publisher registers its callbacks on the event thread: repeat until it hears.
        waitFor {
            context.onLowMemory()
            recorder.events.isNotEmpty()
        }

        val event = recorder.events.first() as MemoryEvent
        assertEquals(android.os.Process.myPid(), event.currentProcess!!.pid)
    }
}
