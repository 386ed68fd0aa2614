package com.oplus.aiunit.download.ui.activity

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.oplus.aiunit.download.KEY_COMMAND
import com.oplus.aiunit.download.TestDownloadClient
import com.oplus.aiunit.download.openNextStartedActivity
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.service.RensaLiaDownloadService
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
 * A client app asks the running program's download service for a unit and lets the program ask the
 * user: the program opens its install dialog screen, the user confirms, and the program downloads
 * the file while its progress dialog screen shows how far it got. The user sends it to the
 * background, so the program moves it to its notification and keeps the download service in the
 * foreground; the notification's cancel action, a broadcast to the program's receiver, stops it.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadInstallDialogActivityTest {

    companion object {
        private const val DETECT = "test_dialog_download"
    }

    private val server = MockWebServer()
    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val bytes = unitPackage(11)
    private lateinit var client: TestDownloadClient

    @Before
    fun device() {
        validatedWifiAndStorage(context)
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The file streams for about 10 s, so the dialog and then the notification see it midway.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)).throttleBody(2 * 1024, 100, TimeUnit.MILLISECONDS))
    }

    @After
    fun stop() {
        client.close()
        server.shutdown()
        stopKoin()
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun confirmedDownloadShowsProgressGoesToTheNotificationAndIsCancelledThere() {
        publishUnit(context, 90031, DETECT, server.url("/units/$DETECT.zip").toString(), bytes.size, sha256(bytes))
        client = TestDownloadClient(context)
        client.send("DOWNLOAD", DETECT) { putBoolean("ai::download::key::enable_progress_ui", true) }

        val confirmScreen = openNextStartedActivity(context)
        assertTrue("confirm dialog shown", latestDialog().isShowing)
        assertEquals("nothing fetched before the user confirms", 0, server.requestCount)
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(confirmScreen.isFinishing)

        openNextStartedActivity(context)
        val progressDialog = latestDialog()
        val bar = progressDialog.findViewById<ProgressBar>(com.support.dialog.R.id.progress)!!
        assertEquals("/units/$DETECT.zip", server.takeRequest(10, TimeUnit.SECONDS)?.path)
        assertTrue("progress shown: ${bar.progress}", waitFor(30) { bar.progress > 0 })

        // To the background: the download service is started and kept in the foreground.
        progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var started: Intent? = null
        assertTrue("download service started to stay in the foreground", waitFor(10) {
            started = started ?: generateSequence { shadowOf(context).nextStartedService }
                .firstOrNull { it.getBooleanExtra("download::key::stop_foreground_notify", false) }
            started != null
        })
        assertEquals("declared in the manifest", RensaLiaDownloadService::class.java.name,
            context.packageManager.resolveService(started!!, 0)?.serviceInfo?.name)

        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)
        val progress = { notifications.allNotifications.firstOrNull { it.extras.getInt(Notification.EXTRA_PROGRESS) > 0 } }
        assertTrue("progress notification", waitFor(10) { progress() != null })
        progress()!!.actions.single().actionIntent.send()
        val commands = client.awaitReplies { it.getInt(KEY_COMMAND) == 8 }.map { it.getInt(KEY_COMMAND) }
        assertEquals("download cancelled: $commands", 8, commands.last())
        assertTrue("notification removed", waitFor(5) { notifications.allNotifications.isEmpty() })
    }
}
