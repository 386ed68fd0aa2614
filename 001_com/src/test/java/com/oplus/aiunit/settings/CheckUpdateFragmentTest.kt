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
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.EventSubscriber
import com.oplus.rensalia.dratelin.data.EventId
import dratelin.event.UpdateEvent
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The update check a calling app asks for: CheckUpdateFragment with the caller's package and an
 * IAICallback binder, hosted by an activity of the running program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class CheckUpdateFragmentTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val answers = mutableListOf<Bundle>()
    private val callback = object : IAICallback.Stub() {
        override fun onCall(bundle: Bundle) {
            answers.add(bundle)
        }
    }

    @After
    fun stop() = stopKoin()

    private fun setNetwork(validated: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = if (validated) ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } else null
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    private fun startCheck() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().start().resume().get()
        val fragment = CheckUpdateFragment().apply {
            arguments = Bundle().apply {
                putBinder("ai::key::ai_callback", callback)
                putString("package::package_name", "com.example.caller")
            }
        }
        activity.supportFragmentManager.beginTransaction().add(fragment, "check_update").commitNow()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutNetworkTheCallerHearsNoInternet() {
        setNetwork(false)
        startCheck()
        assertEquals(1, answers.size)
        assertEquals(0, answers[0].getInt("ai::key::settings_status", -1))
        assertEquals(ErrorCode.kErrorNoInternet.value(), answers[0].getInt("package::error_code"))
    }

    @Test
    fun withNetworkAppCheckUpdateIsDispatchedForTheCaller() {
        setNetwork(true)
        val seen = CountDownLatch(1)
        var caller: String? = null
        KoinJavaComponent.getKoin().get<EventScheduler>().registerSubscriber(object : EventSubscriber {
            override fun observable() = arrayOf(EventId.APP_CHECK_UPDATE)
            override fun onEvents(events: List<AIEvent>) {
                (events.firstOrNull { it is UpdateEvent } as UpdateEvent?)?.let {
                    caller = it.appCaller
                    seen.countDown()
                }
            }
        })
        startCheck()
        assertTrue(seen.await(5, TimeUnit.SECONDS))
        assertEquals("com.example.caller", caller)
        assertTrue(answers.none { it.getInt("package::error_code") == ErrorCode.kErrorNoInternet.value() })
    }
}
