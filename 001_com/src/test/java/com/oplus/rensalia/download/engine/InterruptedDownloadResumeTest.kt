package com.oplus.rensalia.download.engine

import android.app.Application
import android.net.ConnectivityManager
import com.oplus.aiunit.download.KEY_COMMAND
import com.oplus.aiunit.download.TestDownloadClient
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A client app's unit download loses its connection halfway through the file, and the Wi-Fi with
 * it. The engine keeps the bytes it already wrote to the chunk's cache and waits; when the Wi-Fi
 * returns it asks the server for the rest only (a Range request from where it stopped), and the
 * file lands whole and passes its hash check.
 */
@RunWith(RobolectricTestRunner::class)
class InterruptedDownloadResumeTest {

    companion object {
        private const val DETECT = "test_resume_download"
    }

    private val server = MockWebServer()
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val bytes = unitPackage(13)
    private lateinit var client: TestDownloadClient

    @After
    fun stop() {
        client.close()
        server.shutdown()
        stopKoin()
    }

    @Test
    fun droppedConnectionResumesFromTheCachedBytesWhenTheWifiReturns() {
        validatedWifiAndStorage(context)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val wifi = connectivity.getNetworkCapabilities(network)!!
        // The whole file is cut off halfway as the Wi-Fi goes; a ranged request gets the bytes it names.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val range = request.getHeader("Range")
                    ?: return MockResponse().setBody(Buffer().write(bytes))
                        .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY).also {
                            shadowOf(connectivity).setNetworkCapabilities(network, null)
                            shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
                        }
                val from = range.removePrefix("bytes=").substringBefore('-').toInt()
                return MockResponse().setResponseCode(206)
                    .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    .setBody(Buffer().write(bytes, from, bytes.size - from))
            }
        }
        publishUnit(context, 90041, DETECT, server.url("/units/$DETECT.zip").toString(), bytes.size, sha256(bytes))
        client = TestDownloadClient(context)
        client.send("DOWNLOAD", DETECT) {
            putBoolean("ai::download::key::skip_confirm_ui", true)
            putBoolean("ai::download::key::enable_progress_callback", true)
        }

        waitFor(5) { server.requestCount > 1 }
        assertEquals("nothing asked while offline", 1, server.requestCount)
        shadowOf(connectivity).setNetworkCapabilities(network, wifi)
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, wifi) }
        val commands = client.awaitReplies { it.getInt(KEY_COMMAND) in setOf(6, 7, 8) }.map { it.getInt(KEY_COMMAND) }
        assertEquals("downloaded and hash-checked: $commands", 6, commands.last())

        assertNull("first request asks for the whole file", server.takeRequest().getHeader("Range"))
        val resumed = server.takeRequest().getHeader("Range")!!
        val from = resumed.removePrefix("bytes=").substringBefore('-').toInt()
        assertTrue("resumes after the cached bytes: $resumed", from in 1 until bytes.size)
        assertEquals("bytes=$from-${bytes.size - 1}", resumed)
        // Nothing is fetched whole again: any later request (a second resume racing the first on
        // a busy machine) asks for the same rest.
        repeat(server.requestCount - 2) { assertEquals(resumed, server.takeRequest().getHeader("Range")) }
    }
}
