/*
 * Drives CheckUpdateFragment inside a Robolectric activity and reads the bundles it sends back
 * through the IAICallback binder. setNetwork sets the active network's capabilities through the
 * ConnectivityManager shadow. startCheck hosts a new fragment whose arguments carry that binder
 * and the caller's package, then runs the main looper's posted work. The first test expects one
 * immediate no-internet answer. The second serves config files from a MockWebServer, points the
 * config host at it, and counts APP_CHECK_UPDATE events to see which checks reached the update
 * path. stop shuts down the server and Koin after each test.
 */
package com.oplus.aiunit.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import app.event.AIEvent
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.toolkits.IAICallback
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.UpdateEvent
import com.heytap.nearx.tangramconfig.DynamicAreaHost
import com.oplus.aiunit.download.md5
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The update check a calling app asks for: CheckUpdateFragment with the caller's package and an
 * IAICallback binder, hosted by an activity of the running program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class CheckUpdateFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every bundle the fragment has sent, in arrival order; the tests read the first, last or only
     * entry.
     */
    private val answers = mutableListOf<Bundle>()
    private val callback = object : IAICallback.Stub() {
        override fun onCall(bundle: Bundle) {
            answers.add(bundle)
        }
    }

    /**
     * Only bound once url() is called, which happens only in the second test; shutdown in stop
     * covers both cases.
     */
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
        // Koin is started again by the next test's application, which fails if the previous
        // context is still running.
        stopKoin()
    }

    /**
     * false passes null capabilities, so the active network reports none; true gives it both
     * INTERNET and VALIDATED.
     */
    private fun setNetwork(validated: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = if (validated) ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else null
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    private fun startCheck() {
        // A new host activity on each call, so the repeated check in the second test gets a fresh
        // fragment.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().start().resume().get()
        val fragment = CheckUpdateFragment().apply {
            arguments = Bundle().apply {
                putBinder("ai::key::ai_callback", callback)
                putString("package::package_name", "com.example.caller")
            }
        }
        // commitNow attaches the fragment at once, and idling the main looper runs what it posted,
        // so a synchronous answer is in answers on return.
        activity.supportFragmentManager.beginTransaction().add(fragment, "check_update").commitNow()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutNetworkTheCallerHearsNoInternet() {
        setNetwork(false)
        startCheck()
        assertEquals(1, answers.size)
        // Status 0 with kErrorNoInternet is the whole reply; exactly one bundle means nothing else
        // was posted.
        assertEquals(0, answers[0].getInt("ai::key::settings_status", -1))
        assertEquals(ErrorCode.kErrorNoInternet.value(), answers[0].getInt("package::error_code"))
    }

    @Test
    fun withNetworkTheCheckRunsForTheCallerAndASecondWithinTheHourIsRefused() {
        validatedWifiAndStorage(app)
        // The config server on this machine serves the publish table and the unit config it names.
        val files = mapOf(
            "rensalia_global_publish_table" to """[{"unitId":185622532,"unitType":"Cloud","configCode":"cloud_image_deblur_config","publishVersion":2}]""",
            "cloud_image_deblur_config" to """{"unitName":"cloud_image_deblur","unitId":185622532,"unitType":"Cloud","detectName":"image_deblur","unitVersion":2,"publishVersion":2}"""
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Files are looked up by the last path segment, so
                // "/a/b/cloud_image_deblur_config" serves that config; any other name gets 404.
                val body = files[request.path!!.substringAfterLast('/')] ?: return MockResponse().setResponseCode(404)
                // The ETag is the quoted md5 of the exact body returned.
                return MockResponse().setHeader("ETag", "\"${md5(body)}\"").setBody(body)
            }
        }
        // The config host reads its server URL from this system property, so every config request
        // goes to the mock server.
        ShadowSystemProperties.override(DynamicAreaHost.SERVER_URL_PROPERTY, server.url("/").toString())
        // Thread-safe because events arrive while the test thread is still reading the list.
        val callers = CopyOnWriteArrayList<String>()
        KoinJavaComponent.getKoin().get<EventScheduler>().registerSubscriber(object : EventSubscriber {
            override fun observable() = arrayOf(EventId.APP_CHECK_UPDATE)
            override fun onEvents(events: List<AIEvent>) {
                events.filterIsInstance<UpdateEvent>().forEach { callers.add(it.appCaller) }
            }
        })
        // The update the program runs at its start ends first; a check arriving during it is only queued.
        waitFor(20) { CommonUnitStore.getConfigUpdateSuccessTime() > 0 }
        startCheck()
        waitFor(20) { answers.any { it.getInt("ai::key::settings_status") == 1 } }
        // Exactly one update event, and it names the caller passed in startCheck's arguments.
        assertEquals(listOf("com.example.caller"), callers)
        assertEquals(ErrorCode.kErrorNone.value(), answers.last().getInt("package::error_code"))
        assertEquals(1, answers.last().getInt("ai::key::settings_status"))

        // Cleared so that single() below sees only the answer to the second check.
        answers.clear()
        startCheck()
        // Leaves time for a second update event or answer to show up; the count staying at 1
        // proves the repeat was refused.
        Thread.sleep(500)
        assertEquals(1, callers.size)
        assertEquals(1, answers.single().getInt("ai::key::settings_status"))
    }
}
