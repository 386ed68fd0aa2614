package com.oplus.rensalia.dratelin.subscriber

import android.content.Context
import com.oplus.aiunit.waitFor
import com.oplus.osense.OsenseResEventClient
import com.oplus.osense.task.BgRunningCallback
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.FreezeEvent
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * FreezeEvents on the started program's bus (App from the manifest) ask the system to keep the
 * process running and release it again (Android 15: OSense background running).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FreezeSubscriberTest.AskedOsense::class])
class FreezeSubscriberTest {

    /** Notes what the OSense stand-in is asked to start and stop, and hands each call on to it. */
    @Implements(OsenseResEventClient::class, isInAndroidSdk = false)
    class AskedOsense {
        @RealObject
        private lateinit var client: OsenseResEventClient

        @Implementation
        fun startBackgroundRunning(context: Context, mode: Int, callback: BgRunningCallback?): Int =
            reflector(Calls::class.java, client).startBackgroundRunning(context, mode, callback).also { asked += "start $it" }

        @Implementation
        fun stopBackgroundRunning(context: Context, id: Int) {
            asked += "stop $id"
            reflector(Calls::class.java, client).stopBackgroundRunning(context, id)
        }

        @ForType(OsenseResEventClient::class)
        interface Calls {
            @Direct
            fun startBackgroundRunning(context: Context, mode: Int, callback: BgRunningCallback?): Int

            @Direct
            fun stopBackgroundRunning(context: Context, id: Int)
        }

        companion object {
            val asked = CopyOnWriteArrayList<String>()
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun keepAliveIsRequestedAndReleasedWithItsLastReason() {
        val scheduler: EventScheduler = GlobalContext.get().get()
        val asked = AskedOsense.asked.apply { clear() }

        scheduler.dispatchEvent(FreezeEvent("ai_update", 1, true, false))
        assertTrue(waitFor { asked.size == 1 })
        val first = asked.single().removePrefix("start ").toInt()

        // A second reason's request takes the place of the first; the stop, once both reasons are
        // released, names the request the stand-in granted last.
        scheduler.dispatchEvent(FreezeEvent("ai_process", 256, true, false))
        scheduler.dispatchEvent(FreezeEvent("ai_update", 1, false, false))
        scheduler.dispatchEvent(FreezeEvent("ai_process", 256, false, false))
        assertTrue(waitFor { asked.size == 3 })
        assertEquals(listOf("start $first", "start ${first + 1}", "stop ${first + 1}"), asked.toList())
    }
}
