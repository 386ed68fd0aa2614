package com.oplus.rensalia.update

import com.heytap.nearx.tangramconfig.DynamicAreaHost
import com.oplus.aiunit.configuration.PublicRepository
import com.oplus.aiunit.download.md5
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import com.oplus.aiunit.update.ConfigManager
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.dratelin.EventScheduler
import dratelin.event.ScheduleEvent
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The started program (App from the manifest), whose delivered acdp_switch_config chooses the ACDP
 * channel, checks for updates on its schedule job: the config-URL server on this machine hands out
 * the download URL of a newer unit config, which is fetched, checked against its ETag (MD5), stored
 * and put in force. A push-triggered check whose newer config fails the MD5 check keeps the old one.
 */
@RunWith(RobolectricTestRunner::class)
class AcdpConfigUpdateTest {

    private val server = MockWebServer()

    /** File name to (body, ETag) that the server serves; the config-URL API answers with [keys]. */
    private val files = mutableMapOf<String, Pair<String, String>>()
    private var keys = ""
    private val apiHeaders = CopyOnWriteArrayList<String>()
    private val downloads = CopyOnWriteArrayList<String>()

    @After
    fun stop() {
        server.shutdown()
        stopKoin()
    }

    /** Serves [body] as file [name] with [etag] and makes the API hand out its download URL. */
    private fun offer(name: String, body: String, etag: String = md5(body)) {
        files[name] = body to etag
        keys = """{"key":"cloud_image_deblur_config|$name","unit-type":"Cloud","url":"${server.url("/files/$name")}","file-download-priority":0}"""
    }

    /**
     * Dispatches the schedule job [jobId] until the check it starts has asked the config-URL API;
     * a job that lands while the previous update still runs is skipped by the updater.
     */
    private fun runJob(jobId: Int) {
        val asked = apiHeaders.size
        repeat(4) {
            GlobalContext.get().get<EventScheduler>().dispatchEvent(ScheduleEvent(jobId))
            waitFor(5) { apiHeaders.size > asked }
            if (apiHeaders.size > asked) return
        }
        throw AssertionError("no check after job $jobId")
    }

    @Test
    fun newerConfigIsFetchedVerifiedStoredAndInForceAndBadChecksumKeepsIt() {
        val context = RuntimeEnvironment.getApplication()
        validatedWifiAndStorage(context)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    path.endsWith("/acdp_switch_config") -> {
                        val switch = """{"version":1,"jsonConfig":{"id":1}}"""
                        MockResponse().setHeader("ETag", "\"${md5(switch)}\"").setBody(switch)
                    }
                    path == "/v1/api/config/update" -> {
                        apiHeaders += String(Base64.getDecoder().decode(request.getHeader("x-custom-crypt")!!))
                        MockResponse().setBody("""{"code":0,"message":"success","data":{"keys":[$keys]}}""")
                    }
                    path.startsWith("/files/") -> files[path.substringAfterLast('/').also { downloads += it }]
                        ?.let { (body, etag) -> MockResponse().setHeader("ETag", "\"$etag\"").setBody(body) }
                        ?: MockResponse().setResponseCode(404)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        // The cloud-config server delivers acdp_switch_config (ACDP) before the first update check.
        ShadowSystemProperties.override(DynamicAreaHost.SERVER_URL_PROPERTY, server.url("/").toString())
        ShadowSystemProperties.override("debug.rensalia.acdp.server_url", server.url("/").toString())
        GlobalContext.get().get<ConfigManager>()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
        waitFor(20) { PublicRepository.getInternalConfigPath("acdp_switch_config").isNotEmpty() }
        // The bundled config routes once the program has loaded its configs (off the main thread).
        waitFor(20) { runCatching { inForce() }.isSuccess }
        assertEquals(1, inForce())

        offer("v2", unitConfig(2))
        runJob(1000)
        waitFor(20) { CommonUnitStore.getConfigUpdateSuccessTime() != 0L }
        assertEquals(listOf("v2"), downloads)
        assertEquals(2, inForce())

        // A push-triggered check: the newer config's body does not have the MD5 its ETag gives.
        offer("v3", unitConfig(3), etag = md5("something else"))
        runJob(1007)
        assertTrue(apiHeaders.last(), apiHeaders.last().contains("push-type:1|priority:83"))
        waitFor(20) { downloads.count { it == "v3" } >= 3 }
        assertEquals(listOf("v2", "v3", "v3", "v3"), downloads) // each try refused
        assertEquals(2, inForce())
    }
}
