package com.oplus.rensalia.download.ui.notification

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.oplus.aiunit.download.TestDownloadClient
import com.oplus.aiunit.download.openNextStartedActivity
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A client app's download runs with the program's progress dialog screen; the user sends it to the
 * background, so the program moves it to its notification and keeps the download service in the
 * foreground; the notification's cancel action, a broadcast to the program's receiver, stops it.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadNotificationTest {

    companion object {
        private const val DETECT = "test_notification_download"
        private const val KEY_COMMAND = "ai::key::download::response_command"
    }

    private val server = MockWebServer()
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val bytes = unitPackage(12)
    private lateinit var client: TestDownloadClient

    @Before
    fun device() {
        validatedWifiAndStorage(context)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The file streams for about 10 s.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)).throttleBody(2 * 1024, 100, TimeUnit.MILLISECONDS))
    }

    @After
    fun stop() {
        client.close()
        server.shutdown()
        stopKoin()
    }

    @Test
    fun downloadSentToTheBackgroundIsCancelledByTheNotificationAction() {
        publishUnit(context, 90032, DETECT, server.url("/units/$DETECT.zip").toString(), bytes.size, sha256(bytes))
        client = TestDownloadClient(context)
        client.send("DOWNLOAD", DETECT) {
            putBoolean("ai::download::key::skip_confirm_ui", true)
            putBoolean("ai::download::key::enable_progress_ui", true)
        }

        openNextStartedActivity(context)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val bar = dialog.findViewById<ProgressBar>(com.support.dialog.R.id.progress)!!
        assertTrue("progress dialog shows progress", waitFor(30) { bar.progress > 0 })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        var started: Intent? = null
        assertTrue("download service started", waitFor(10) { started = shadowOf(context).nextStartedService; started != null })
        assertNotNull("download service kept in the foreground: $started", context.packageManager.resolveService(started!!, 0))

        val notifications = shadowOf(context.getSystemService(android.app.NotificationManager::class.java)!!)
        val progress = { notifications.allNotifications.firstOrNull { it.extras.getInt(android.app.Notification.EXTRA_PROGRESS) > 0 } }
        assertTrue("progress notification", waitFor(10) { progress() != null })
        progress()!!.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val commands = mutableListOf<Int>()
        waitFor(10) { client.replies.poll()?.let { commands += it.getInt(KEY_COMMAND) }; 8 in commands }
        assertEquals("download cancelled: $commands", 8, commands.last())
        assertTrue("notification removed", waitFor(5) { notifications.allNotifications.isEmpty() })
    }
}
