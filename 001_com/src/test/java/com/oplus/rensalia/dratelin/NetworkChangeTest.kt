/*
 * A network is made to look like validated Wi-Fi and its callbacks are then called by hand as if
 * it came up and went down. Each time, the test waits for the newest network event on the bus and
 * checks its availability and its set of transport types. Connectivity callbacks come only from
 * the program's network publisher, which must be registered first.
 */
package com.oplus.rensalia.dratelin

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.data.event.NetworkType
import dratelin.event.NetworkDataEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.oplus.aiunit.waitFor

/**
 * A network gained and lost reaching the subscribers of the started program (App from the manifest).
 */
@RunWith(RobolectricTestRunner::class)
class NetworkChangeTest {

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun networkGainedAndLostReachSubscribers() {
        val recorder = recordOnBus(EventId.NETWORK)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Any existing network will do; it gets its capabilities from the test below.
        val network = connectivity.allNetworks.first()
        // Wi-Fi transport plus internet and validated capabilities, so the network counts as a
        // working Wi-Fi connection.
        val wifi = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The network publisher registers its callback on the event thread.
        waitFor { shadowOf(connectivity).networkCallbacks.isNotEmpty() }
        // Only the newest network event counts, since earlier events may describe other states;
        // this is null until the first one arrives.
        fun state() = recorder.events.filterIsInstance<NetworkDataEvent>().lastOrNull()

        // Clearing every network first leaves the chosen one as the only one with capabilities, so
        // the reported type set is WIFI alone and not mixed with a default network.
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, null) }
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        waitFor { state()?.available == true }
        assertEquals(setOf(NetworkType.WIFI), state()!!.networkTypes)

        // The capabilities are removed before onLost, so anything that reads the network again
        // finds nothing, and the expected type set is empty.
        shadowOf(connectivity).setNetworkCapabilities(network, null)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        waitFor { state()?.available == false }
        assertEquals(emptySet<NetworkType>(), state()!!.networkTypes)
    }
}
