package com.oplus.rensalia.update

import android.content.Context
import android.net.ConnectivityManager
import com.heytap.nearx.tangramconfig.DynamicAreaHost
import com.oplus.aiunit.download.md5
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.dcs.trackedRecords
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.ScheduleEvent
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The started program (App from the manifest), pointed at a config server on this machine, checks
 * for updates on its schedule job: the server's newer unit config is fetched, checked against its
 * ETag (MD5), stored and put in force over the bundled one. A later push-triggered check whose
 * answer fails the MD5 check keeps that config, and the next one puts its newer config in force;
 * a region change checks again, and one made while offline is checked when the network returns.
 */
@RunWith(RobolectricTestRunner::class)
class UnitConfigUpdateTest {

    companion object {
        private const val CODE = "cloud_image_deblur_config"
    }

    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    /** Config code to (body, ETag) the server answers with; 304 when the client holds that ETag. */
    private val files = mutableMapOf<String, Pair<String, String>>()

    @After
    fun stop() {
        server.shutdown()
        stopKoin()
    }

    private fun successTime() = CommonUnitStore.getConfigUpdateSuccessTime()

    /**
     * Dispatches the schedule job [jobId] and waits for the update it starts to succeed; a job that
     * lands while the previous update still runs is skipped by the updater, so it is sent again.
     */
    private fun runJob(jobId: Int) {
        val before = successTime()
        repeat(4) {
            GlobalContext.get().get<EventScheduler>().dispatchEvent(ScheduleEvent(jobId))
            if (waitFor(10) { successTime() != before }) return
        }
        throw AssertionError("no update after job $jobId")
    }

    @Test
    fun newerConfigIsFetchedStoredAndInForceAndBadChecksumKeepsIt() {
        validatedWifiAndStorage(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val (body, etag) = files[request.path!!.substringAfterLast('/')] ?: return MockResponse().setResponseCode(404)
                if (request.getHeader("If-None-Match") == "\"$etag\"") return MockResponse().setResponseCode(304)
                return MockResponse().setHeader("ETag", "\"$etag\"").setBody(body)
            }
        }
        ShadowSystemProperties.override(DynamicAreaHost.SERVER_URL_PROPERTY, server.url("/").toString())
        // A check while the server has no publish table fails, and the failed fetch is tracked.
        val fetches = trackedRecords("unit_config_fetch")
        GlobalContext.get().get<EventScheduler>().dispatchEvent(ScheduleEvent(1000))
        waitFor(20) { fetches.isNotEmpty() }
        assertEquals("404", fetches.poll()?.data?.single()?.get("code"))
        val table = """[{"unitId":185622532,"unitType":"Cloud","configCode":"$CODE","publishVersion":2}]"""
        files["rensalia_global_publish_table"] = table to md5(table)
        files[CODE] = unitConfig(2) to md5(unitConfig(2))
        assertEquals(1, inForce())

        runJob(1000)
        assertTrue(server.takeRequest().path!!.startsWith("/mdp_1682/"))
        assertEquals(unitConfig(2), File(context.cacheDir, CODE).readText())
        assertEquals(2, inForce())

        files[CODE] = unitConfig(3) to md5("something else")
        runJob(1007)
        assertEquals(unitConfig(2), File(context.cacheDir, CODE).readText())
        assertEquals(2, inForce())

        // A second push-triggered check whose newer config is sound puts it in force.
        files[CODE] = unitConfig(3) to md5(unitConfig(3))
        runJob(1007)
        assertEquals(3, inForce())

        // A region change, as the configuration change tells the program, checks again.
        files[CODE] = unitConfig(4) to md5(unitConfig(4))
        ShadowSystemProperties.override("persist.sys.oplus.region", "IN")
        (context as android.app.Application).onConfigurationChanged(context.resources.configuration)
        waitFor(20) { inForce() == 4 }
        assertEquals(4, inForce())

        // A region change while offline waits for the network; the network's return checks again.
        waitFor(20) { successTime() != 0L } // the check above has finished
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val wifi = connectivity.getNetworkCapabilities(network)
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, null) }
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        files[CODE] = unitConfig(5) to md5(unitConfig(5))
        ShadowSystemProperties.override("persist.sys.oplus.region", "ID")
        (context as android.app.Application).onConfigurationChanged(context.resources.configuration)
        waitFor(20) { successTime() == 0L }
        assertEquals(4, inForce())
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor(20) { inForce() == 5 }
        assertEquals(5, inForce())
    }
}
