package com.oplus.rensalia.dratelin.subscriber

import com.oplus.osense.OsenseResEventClient
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.FreezeEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * FreezeEvents on the started program's bus (App from the manifest) ask the system to keep the
 * process running and release it again (Android 15: OSense background running).
 */
@RunWith(RobolectricTestRunner::class)
class FreezeSubscriberTest {

    /** The background-running requests the system holds for this app. */
    private fun heldRequests(): Map<*, *> =
        OsenseResEventClient::class.java.getDeclaredField("runningTasks")
            .apply { isAccessible = true }
            .get(OsenseResEventClient.getInstance()) as Map<*, *>

    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun keepAliveIsRequestedAndReleasedWithItsLastReason() {
        val scheduler: EventScheduler = GlobalContext.get().get()

        scheduler.dispatchEvent(FreezeEvent("ai_update", 1, true, false))
        waitFor { heldRequests().isNotEmpty() }
        assertEquals(1, heldRequests().size)

        // A second reason's request takes the place of the first; both released stop it.
        scheduler.dispatchEvent(FreezeEvent("ai_process", 256, true, false))
        scheduler.dispatchEvent(FreezeEvent("ai_update", 1, false, false))
        scheduler.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
        waitFor { heldRequests().isEmpty() }
        assertEquals(0, heldRequests().size)
    }
}
