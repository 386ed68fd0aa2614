package com.oplus.rensalia.download.strategy

import android.Manifest
import android.app.Application
import android.app.job.JobScheduler
import android.content.Intent
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.strategy.AutoDownloadUnitStore
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.broadcastOnBus
import com.oplus.rensalia.dratelin.chargingIntent
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.recordOnBus
import download.DownloadManagerService
import dratelin.event.FreezeEvent
import dratelin.event.ScheduleEvent
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The program's automatic download, started by its scheduled update job (ScheduleEvent 1000 on the
 * event bus), on a device that has auto-downloaded once before, so the screen, battery and
 * temperature conditions apply. With the charger in and Wi-Fi but the screen on, the condition
 * chain refuses and sets its retry job 1004; when that job runs with the screen off, the download
 * is taken. On a first run after install it starts only after APP_PROTOCOL_DOWNLOAD_TIME_MS (a
 * coroutine delay: with kotlinx.coroutines instrumented it reads Robolectric's clock, which the
 * test moves on), holding the process awake meanwhile. Pulling the charger stops the running
 * download and sets the retry job again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["kotlinx.coroutines"])
class AutoDownloadTest {

    companion object {
        private const val UNIT_ID = 90022
        private const val DETECT = "test_auto_download"
        private const val SCENE = "all_scene"
    }

    private val server = MockWebServer()
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val bus: EventScheduler get() = GlobalContext.get().get()
    private val downloads: DownloadManagerService get() = GlobalContext.get().get()
    private val bytes = unitPackage(4)

    @Before
    fun device() {
        // Normal permissions from the manifest, which Android grants at install.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        validatedWifiAndStorage(context)
        // The file streams for about 10 s, so the download is still running when the charger goes.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)).throttleBody(2 * 1024, 100, TimeUnit.MILLISECONDS))
        // An automatic download succeeded once, long ago, as AutoDownloadListener records it.
        AutoDownloadUnitStore.getCommonRW().putBoolean(AutoDownloadUnitStore.KEY_AUTO_DOWNLOAD_SUCCESS_ONCE, true)
    }

    @After
    fun stop() {
        server.shutdown()
        stopKoin()
    }

    /** Moves the device clock on; the coroutine timer thread wakes to run what is now due. */
    private fun passTime(duration: Duration) {
        ShadowSystemClock.advanceBy(duration)
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("kotlinx.coroutines.DefaultExecutor") }
            .forEach { LockSupport.unpark(it) }
    }

    @Test
    fun autoDownloadRefusedWithTheScreenOnRunsWithItOffAndStopsWhenTheChargerIsPulled() {
        publishUnit(context, UNIT_ID, DETECT, server.url("/units/$DETECT.zip").toString(), bytes.size, sha256(bytes),
            extra = ",\"autoDownload\":true")
        val jobs = context.getSystemService(JobScheduler::class.java)!!
        // The program's requests to keep the process alive ("ai_update"): true holds, false releases.
        val freeze = recordOnBus(EventId.FREEZE)
        val holds = { freeze.events.filterIsInstance<FreezeEvent>().filter { it.reason == "ai_update" }.map { it.keepAlive } }
        val held = { holds().count { it } - holds().count { !it } }
        broadcastOnBus(EventId.BATTERY, chargingIntent(80))

        // Screen on: the update job runs, the screen condition refuses and sets its retry job.
        assertNull(jobs.getPendingJob(1004))
        bus.dispatchEvent(ScheduleEvent(1000))
        assertTrue("retry job 1004 set", waitFor(30) { jobs.getPendingJob(1004) != null })
        assertTrue("the update's hold released, nothing held: ${holds()}", waitFor { holds().isNotEmpty() && held() == 0 })
        val afterRefusal = holds()
        assertFalse(downloads.hasTask(SCENE))

        broadcastOnBus(EventId.SCREEN, Intent(Intent.ACTION_SCREEN_OFF))
        // Screen off while charging also sets the update's own job, due after the configured minutes.
        assertTrue("update job 1002 set", waitFor(10) { jobs.getPendingJob(1002) != null })
        // The retry job runs (the system drops a one-shot job as it starts it) and takes the
        // download: after the update's own hold and release, the program holds itself awake for
        // the first-run wait.
        jobs.cancel(1004)
        bus.dispatchEvent(ScheduleEvent(1004))
        assertTrue("download taken and held: ${holds()}",
            waitFor(30) { holds().size > afterRefusal.size + 2 && held() == 1 && holds().last() })
        assertEquals("nothing fetched before the wait ends", 0, server.requestCount)
        // The wait's timer is set on the event thread just after the hold is sent, so the clock
        // moves on until the waiting task runs and releases the hold.
        assertTrue("automatic download running", waitFor(30) {
            if (held() == 1) passTime(Duration.ofMinutes(6))
            server.requestCount > 0 && downloads.hasTask(SCENE)
        })
        assertTrue("hold released as it starts: ${holds()}", waitFor { held() == 0 })
        assertNull(jobs.getPendingJob(1004))

        broadcastOnBus(EventId.BATTERY, Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertTrue("download stopped", waitFor(10) { !downloads.hasTask(SCENE) })
        // The monitor pauses the download before it sets the retry job, and the update's own
        // subscriber cancels its job on its own.
        assertTrue("retry job 1004 set", waitFor(10) { jobs.getPendingJob(1004) != null })
        assertTrue("the update's job cancelled", waitFor(10) { jobs.getPendingJob(1002) == null })
    }
}
