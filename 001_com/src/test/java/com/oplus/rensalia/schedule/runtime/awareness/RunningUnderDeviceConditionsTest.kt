package com.oplus.rensalia.schedule.runtime.awareness

import android.app.Application
import android.content.Intent
import com.oplus.aiunit.core.WorkerTestSupport
import com.oplus.rensalia.schedule.runtime.service.BaseServiceProcess
import com.oplus.aiunit.waitFor
import com.oplus.aisubsystem.runtime.framework.jni.JNISuspendStatusManager
import com.oplus.rensalia.dratelin.awaitReceiver
import com.oplus.rensalia.dratelin.thermalIntent
import com.oplus.rensalia.schedule.runtime.ProcessConfigManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schedule.suspend.SuspendController

/**
 * A unit running on its worker under the started program (App from the manifest), while the
 * device's state changes: when the screen goes off, the program puts its worker in the foreground;
 * heat below the unit's limit leaves it running, and heat past it suspends it on its worker.
 */
@RunWith(RobolectricTestRunner::class)
class RunningUnderDeviceConditionsTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun screenOffPutsTheWorkerInForegroundAndHeatPastTheLimitSuspendsTheUnit() {
        // A normal permission the manifest declares is granted at install.
        shadowOf(context).grantPermissions("android.permission.FOREGROUND_SERVICE")
        // An "ai_omni" unit, whose worker may go to the foreground, with a temperature limit.
        WorkerTestSupport(context, "ai_omni").runOapUnit(
            990601, "test_omni_unit", "test-omni-config",
            ""","runningInfo":{"temperature":{"enable":true,"maxValue":45,"maxChargeValue":45,"policy":2}}"""
        )
        // The temperature and screen publishers register on the event thread.
        awaitReceiver("oplus.intent.action.THERMAL_LEVEL_CHANGE")
        awaitReceiver(Intent.ACTION_SCREEN_OFF)

        // Events run in order on one thread: the screen's comes after the heat below the limit.
        context.sendBroadcast(thermalIntent(40))
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The doze monitor asks the worker's service to go to the foreground.
        var start: Intent? = null
        waitFor {
            start = start ?: generateSequence { shadowOf(context).nextStartedService }
                .firstOrNull { it.getBooleanExtra("key_is_foreground", false) }
            start != null
        }
        @Suppress("UNCHECKED_CAST")
        val workerClass = ProcessConfigManager.getInstance().resolveProcessClass("test_omni_unit") as Class<BaseServiceProcess>
        val service = Robolectric.buildService(workerClass, start).create().startCommand(0, 1).get()

        assertEquals(workerClass.name, start!!.component!!.className)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(3, service.foregroundState)
        assertFalse(JNISuspendStatusManager.getInstance().getStatus("990601"))

        context.sendBroadcast(thermalIntent(50))
        assertTrue(waitFor { JNISuspendStatusManager.getInstance().getStatus("990601") })
        assertEquals(listOf("test_omni_unit"), SuspendController.suspendingOaps.map { it.oapName })
    }
}
