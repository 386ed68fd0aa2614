package com.oplus.rensalia.dratelin

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.oplus.rensalia.configuration.data.Screen
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Device state changes reaching the board of the started program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class SystemStateBoardTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Events and publishers run on the event thread, which may need the main looper meanwhile. */
    private fun waitFor(condition: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < until) {
            idleMain()
            Thread.sleep(20)
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun screenOffBroadcastReachesBoardState() {
        val board: SystemStateProvider = GlobalContext.get().get()
        val screenRule = Screen(enable = true, screenOnAvail = true, screenOffAvail = false)
        // The screen publisher registers on the event thread and publishes the current state.
        waitFor {
            shadowOf(context).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) }
        }
        waitFor { board.isScreenAvailable(screenRule) }
        assertTrue(board.isScreenAvailable(screenRule))

        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { !board.isScreenAvailable(screenRule) }

        assertFalse(board.isScreenAvailable(screenRule))
    }
}
