package com.oplus.rensalia.download.engine

import android.content.Context
import android.os.Bundle
import com.oplus.aiunit.download.KEY_COMMAND
import com.oplus.aiunit.download.TestDownloadClient
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.rensalia.dcs.trackedRecords
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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

/**
 * A client app asks the running program's download service for a unit with a low download
 * priority; while its file still streams from a slow server, the client asks for another unit with
 * a higher priority. The engine puts the higher group ahead of the lower one (the lower group is
 * cancelled and queued again behind it); the lower group's transfer already in flight is not cut,
 * so the higher group finishes first and the lower one then completes from the same request.
 */
@RunWith(RobolectricTestRunner::class)
class GroupPriorityPreemptionTest {

    companion object {
        private const val LOW = "test_priority_low"
        private const val HIGH = "test_priority_high"
        private const val KEY_GROUP = "ai::key::download::group_name"
    }

    private val server = MockWebServer()
    private lateinit var client: TestDownloadClient
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val lowBytes = unitPackage(1)
    private val highBytes = unitPackage(2)

    @Before
    fun device() {
        validatedWifiAndStorage(context)
        // The low unit's file streams slowly (about 5 s), the high one's at once.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/units/$LOW.zip" -> MockResponse().setBody(Buffer().write(lowBytes))
                    .throttleBody(4 * 1024, 100, TimeUnit.MILLISECONDS)
                "/units/$HIGH.zip" -> MockResponse().setBody(Buffer().write(highBytes))
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    @After
    fun stop() {
        client.close()
        server.shutdown()
        stopKoin()
    }

    private fun publishUnit(unitId: Int, detect: String, bytes: ByteArray) = publishUnit(
        context, unitId, detect, server.url("/units/$detect.zip").toString(), bytes.size, sha256(bytes)
    )

    /** Asks for [unit]'s download with [priority], with no confirm screen and with progress replies. */
    private fun download(unit: String, priority: Int) = client.send("DOWNLOAD", unit) {
        putInt("ai::key::download_priority", priority)
        putBoolean("ai::download::key::skip_confirm_ui", true)
        putBoolean("ai::download::key::enable_progress_callback", true)
    }

    private fun List<Bundle>.of(group: String) =
        filter { it.getString(KEY_GROUP) == group }.map { it.getInt(KEY_COMMAND) }

    @Test
    fun higherPriorityGroupFinishesFirstWhileLowerOneResumesAndCompletes() {
        publishUnit(90011, LOW, lowBytes)
        publishUnit(90012, HIGH, highBytes)
        client = TestDownloadClient(context)
        val downloads = trackedRecords("unit_file_download")
        val got = mutableListOf<Bundle>()

        download(LOW, 10)
        client.awaitReplies(got) { it.getString(KEY_GROUP) == LOW && it.getInt(KEY_COMMAND) == 4 }
        assertTrue("low group downloading: ${got.of(LOW)}", 4 in got.of(LOW))

        download(HIGH, 100)
        client.awaitReplies(got) { it.getString(KEY_GROUP) == HIGH && it.getInt(KEY_COMMAND) in setOf(6, 7, 8) }
        assertEquals("high group succeeds: ${got.of(HIGH)}", 6, got.of(HIGH).last())
        assertTrue("low group still running when high finished: ${got.of(LOW)}",
            got.of(LOW).none { it in setOf(6, 7, 8) })

        val highDone = got.size
        client.awaitReplies(got) { it.getString(KEY_GROUP) == LOW && it.getInt(KEY_COMMAND) in setOf(6, 7, 8) }
        val low = got.of(LOW)
        assertEquals("low group completes after it: $low", 6, low.last())
        // Queued again behind the higher group, the lower one goes on reporting its progress.
        val lowAfterHigh = got.drop(highDone).of(LOW)
        assertTrue("low group progress after high finished: $lowAfterHigh", 4 in lowAfterHigh)
        val lowDone = got.last { it.getString(KEY_GROUP) == LOW }
        assertEquals(lowBytes.size.toLong(), lowDone.getLong("ai::key::download::full_size"))

        // The lower group's transfer went on from its first request: one request per unit file.
        val paths = (1..server.requestCount).map { server.takeRequest().path }
        assertEquals(listOf("/units/$LOW.zip", "/units/$HIGH.zip"), paths)
        // The higher unit's finished download reaches the statistics agent with code 0.
        val highRecord = generateSequence { downloads.poll(20, TimeUnit.SECONDS)?.data?.single() }
            .first { it["unit_id"] == "90012" }
        assertEquals("0", highRecord["code"])
    }
}
