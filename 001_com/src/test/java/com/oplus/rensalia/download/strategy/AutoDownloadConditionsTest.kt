package com.oplus.rensalia.download.strategy

import android.Manifest
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventRecorder
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.recordOnBus
import com.oplus.rensalia.dratelin.waitRunningMainLooper
import download.DownloadManagerService
import dratelin.event.FreezeEvent
import dratelin.event.ScheduleEvent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The program's automatic download, started by its scheduled update job (ScheduleEvent 1000 on the
 * event bus), on a device that has auto-downloaded once before, so the screen, battery and
 * temperature conditions apply. With the charger in and Wi-Fi but the screen on, the condition
 * chain refuses and sets its retry job 1004; with the screen off the same job takes the download.
 * On a first run after install the program starts it only 6 minutes later (APP_PROTOCOL_DOWNLOAD_TIME_MS,
 * a real-time coroutine delay) and holds the process awake meanwhile, so the hold is what is checked.
 */
@RunWith(RobolectricTestRunner::class)
class AutoDownloadConditionsTest {

    companion object {
        private const val UNIT_ID = 90021
        private const val DETECT = "test_auto_download"
    }

    private val server = MockWebServer()
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val bus: EventScheduler get() = GlobalContext.get().get()
    private val downloads: DownloadManagerService get() = GlobalContext.get().get()
    private val bytes = unitPackage(3)

    @Before
    fun device() {
        // Normal permissions from the manifest, which Android grants at install.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        validatedWifiAndStorage(context)
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        // An automatic download succeeded once, long ago, as AutoDownloadListener records it.
        AutoDownloadUnitStore.getCommonRW().putBoolean(AutoDownloadUnitStore.KEY_AUTO_DOWNLOAD_SUCCESS_ONCE, true)
    }

    @After
    fun stop() {
        server.shutdown()
        stopKoin()
    }

    /** The unit, marked for automatic download, and its newer file. */
    private fun publishUnit() = publishUnit(
        context, UNIT_ID, DETECT, server.url("/units/$DETECT.zip").toString(), bytes.size, sha256(bytes),
        extra = ",\"autoDownload\":true"
    )

    /** Sends a device broadcast and waits until its event is on the program's bus. */
    private fun broadcast(id: EventId, intent: Intent) {
        val recorder = recordOnBus(id)
        waitRunningMainLooper {
            shadowOf(context).registeredReceivers.any { it.intentFilter.hasAction(intent.action) }
        }
        context.sendBroadcast(intent)
        waitRunningMainLooper { recorder.events.isNotEmpty() }
        assertTrue("$id event delivered", recorder.events.isNotEmpty())
    }

    private fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return condition()
    }

    /** The program's requests to keep the process alive ("ai_update"): true holds, false releases. */
    private fun keepAlives(recorder: EventRecorder) =
        recorder.events.filterIsInstance<FreezeEvent>().filter { it.reason == "ai_update" }.map { it.keepAlive }

    private fun held(keepAlives: List<Boolean>) = keepAlives.count { it } - keepAlives.count { !it }

    @Test
    fun autoDownloadIsRefusedWithScreenOnAndTakenWithScreenOffChargingAndWifi() {
        publishUnit()
        val jobs = context.getSystemService(JobScheduler::class.java)!!
        val freeze = recordOnBus(EventId.FREEZE)
        broadcast(
            EventId.BATTERY, Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
        )

        // Screen on: the update job runs, the screen condition refuses and sets its retry job.
        assertEquals(null, jobs.getPendingJob(1004))
        bus.dispatchEvent(ScheduleEvent(1000))
        assertTrue("retry job 1004 set", waitFor(30) { jobs.getPendingJob(1004) != null })
        val afterRefusal = keepAlives(freeze)
        assertEquals("the update's hold released, nothing held: $afterRefusal", 0, held(afterRefusal))
        assertFalse(downloads.hasTask("all_scene"))

        // Screen off, charging, Wi-Fi: the same job takes the automatic download. Right after an
        // install it waits 6 minutes (APP_PROTOCOL_DOWNLOAD_TIME_MS) and holds the process awake.
        broadcast(EventId.SCREEN, Intent(Intent.ACTION_SCREEN_OFF))
        // Screen off while charging also sets the update's own job, due after the configured minutes.
        assertTrue("update job 1002 set", waitFor(10) { jobs.getPendingJob(1002) != null })
        bus.dispatchEvent(ScheduleEvent(1000))
        assertTrue("download taken and held: ${keepAlives(freeze)}",
            waitFor(30) { keepAlives(freeze).size > afterRefusal.size + 2 && held(keepAlives(freeze)) == 1 })
        assertEquals("held for the download: ${keepAlives(freeze)}", true, keepAlives(freeze).last())
        assertEquals("no file fetched before the wait ends", 0, server.requestCount)
    }
}
