package com.oplus.aiunit.download.service

import android.content.Context
import android.net.ConnectivityManager
import com.oplus.aiunit.download.KEY_COMMAND
import com.oplus.aiunit.download.TestDownloadClient
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.rensalia.dcs.trackedRecords
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A client app binds the running program's download service and asks over its Messenger for a
 * unit's file. The unit's config and file entry are written through the program's config stores, as
 * a config update leaves them; the file comes from an HTTP server on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class RensaLiaDownloadServiceTest {

    companion object {
        private const val DETECT = "test_download_detect"
        private const val UNIT_ID = 90001
    }

    private val server = MockWebServer()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private lateinit var client: TestDownloadClient

    @Before
    fun device() = validatedWifiAndStorage(context)

    @After
    fun stop() {
        client.close()
        server.shutdown()
        stopKoin()
    }

    private fun publishUnit(size: Int, hash: String, version: Long = 2) = publishUnit(
        context, UNIT_ID, DETECT, server.url("/units/$DETECT.zip").toString(), size, hash, version
    )

    /** Asks for the unit with [command], with no confirm screen and with progress replies. */
    private fun send(command: String) = client.send(command, DETECT) {
        putBoolean("ai::download::key::skip_confirm_ui", true)
        putBoolean("ai::download::key::enable_progress_callback", true)
    }

    /** Replies until one whose command is in [last] arrives, or 30 s pass. */
    private fun awaitReplies(vararg last: Int) = client.awaitReplies { it.getInt(KEY_COMMAND) in last }

    /**
     * One App start per JVM: offline, then the wrong-hash download, then the same client's good one,
     * then a newer version cancelled while it downloads.
     */
    @Test
    fun clientDownloadFailsOfflineAndOnWrongHashThenDownloadsAndCancels() {
        val bytes = unitPackage(7)
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        publishUnit(bytes.size, sha256("other bytes".toByteArray()))
        client = TestDownloadClient(context)
        val downloads = trackedRecords("unit_file_download")

        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        send("DOWNLOAD")
        val offline = awaitReplies(6, 7).last()
        assertEquals(7, offline.getInt(KEY_COMMAND))
        assertEquals(122, offline.getInt("ai::key::download::error_code"))
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)

        send("DOWNLOAD")
        val fail = awaitReplies(6, 7).last()
        assertEquals(7, fail.getInt(KEY_COMMAND))
        assertEquals(106, fail.getInt("ai::key::download::error_code"))
        // The failed download's record reaches the statistics agent with the unit and its code.
        val record = generateSequence { downloads.poll(20, TimeUnit.SECONDS)?.data?.single() }
            .first { it["unit_id"] == UNIT_ID.toString() }
        assertEquals("106", record["code"])

        publishUnit(bytes.size, sha256(bytes))
        send("QUERY")
        val query = awaitReplies(9).last()
        assertEquals(9, query.getInt(KEY_COMMAND))
        assertEquals(0, query.getInt("ai::key::download::state"))
        assertEquals(bytes.size.toLong(), query.getLong("ai::key::download::full_size"))

        send("DOWNLOAD")
        val got = awaitReplies(6, 7)
        val codes = got.map { it.getInt(KEY_COMMAND) }
        assertEquals("prepare first: $codes", 2, codes.first())
        assertTrue("start and progress: $codes", codes.indexOf(3) in 1 until codes.indexOf(4))
        assertEquals("success: $got", 6, codes.last())
        assertEquals(bytes.size.toLong(), got.last().getLong("ai::key::download::full_size"))
        assertEquals("/units/$DETECT.zip", server.takeRequest().path)

        server.enqueue(MockResponse().setBody(Buffer().write(bytes)).throttleBody(8 * 1024, 100, TimeUnit.MILLISECONDS))
        publishUnit(bytes.size, sha256(bytes), version = 3)
        send("DOWNLOAD")
        awaitReplies(4)
        send("CANCEL")
        assertEquals(8, awaitReplies(6, 7, 8).last().getInt(KEY_COMMAND))
    }
}
