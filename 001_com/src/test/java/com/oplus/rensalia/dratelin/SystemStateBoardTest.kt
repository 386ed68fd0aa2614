package com.oplus.rensalia.dratelin

import android.app.Application
import android.content.Intent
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
import com.oplus.aiunit.waitFor

/**
 * Device state changes reaching the board of the started program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class SystemStateBoardTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun screenOffBroadcastReachesBoardState() {
        val board: SystemStateProvider = GlobalContext.get().get()
        val screenRule = Screen(enable = true, screenOnAvail = true, screenOffAvail = false)
        // The screen publisher registers on the event thread and publishes the current state.
        awaitReceiver(Intent.ACTION_SCREEN_OFF)
        waitFor { board.isScreenAvailable(screenRule) }
        assertTrue(board.isScreenAvailable(screenRule))

        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        waitFor { !board.isScreenAvailable(screenRule) }

        assertFalse(board.isScreenAvailable(screenRule))
    }
}
