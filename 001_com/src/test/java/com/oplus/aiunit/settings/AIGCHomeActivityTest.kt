package com.oplus.aiunit.settings

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.oplus.ai.settingsui.R
import com.oplus.aiunit.download.openNextStartedActivity
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.sha256
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.waitFor
import com.oplus.aiunit.urt.base.UnitInstaller
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.settings.OfflineLargeModelFragment
import com.oplus.rensalia.settings.common.UIController
import download.DownloadManagerService
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The offline large-model page of the started program, opened by the action its settings search
 * result names: it shows the on-device model group the unit configs offer with its size; its
 * button hands the group to the download module, which asks for confirmation first, and cancels a
 * running download or uninstalls the installed group after the user confirms.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AIGCHomeActivityTest {

    companion object {
        private const val SIZE = "200.4 KB"
    }

    private val context: Application get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun stop() {
        server.shutdown()
        stopKoin()
    }

    /** Taps [button] as a user would: the page counts a tap only a second after the last one (by the wall clock). */
    private fun tap(button: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(1000)
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    @Test
    fun pageShowsTheOfferedGroupAndItsDownloadCancelAndUninstallReachTheDownloadModule() {
        validatedWifiAndStorage(context)
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        val bytes = unitPackage(61)
        // The first fetch streams slowly so it can be cancelled; the next one is whole.
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)).throttleBody(1024, 200, TimeUnit.MILLISECONDS))
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        // An on-device large model for the eraser, as a config update publishes it, in the vision group scene.
        publishUnit(context, 90061, "aigc_sdinpainting", server.url("/aigc_sdinpainting.zip").toString(), bytes.size, sha256(bytes),
            extra = ",\"isLLM\":true,\"scenes\":[\"local_call_inpaint_oap\",\"ai_lvm_all\"]")
        UIController.queryLLMSettingsList()

        val intent = Intent("com.oplus.rensalia.intent.action.AIGCHome").setPackage(context.packageName)
        assertEquals(AIGCHomeActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(AIGCHomeActivity::class.java, intent).setup().get()
        val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_aigc_home) as OfflineLargeModelFragment
        val button = page.visionButton!!
        // The eraser belongs to the vision group, shown with the size still to fetch.
        assertTrue(waitFor(10) { page.visionGroupCategory?.isVisible == true && page.visionStatusView?.text?.contains(SIZE) == true })
        assertTrue(page.visionStatusView!!.text.startsWith("Vision model,"))
        assertEquals(context.getString(R.string.btn_install), button.text)
        // Its text shows on a solid fill of the theme's primary colour.
        val fill = button.backgroundTintList!!.defaultColor
        assertTrue(button.background != null && Color.alpha(fill) == 255 && fill != button.currentTextColor)
        writeScreen(activity, "offline_large_model")

        // Without a network the tap shows the network dialog and starts nothing.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        tap(button)
        assertTrue("network dialog shown", ShadowDialog.getLatestDialog()?.isShowing == true)
        assertNull(shadowOf(context).peekNextStartedActivity())
        ShadowDialog.getLatestDialog().dismiss()

        // With one, the download module asks for confirmation first, then fetches.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        tap(button)
        openNextStartedActivity(context)
        assertEquals("nothing fetched before the user confirms", 0, server.requestCount)
        confirm()
        val downloads = GlobalContext.get().get<DownloadManagerService>()
        assertTrue("downloading", waitFor(20) { button.state == 1 })
        assertEquals(4, downloads.getDownloadTask("ai_lvm_all")!!.status)

        // Cancelling, after its dialog, drops the running task.
        tap(button)
        confirm()
        assertTrue("cancelled", waitFor(10) { downloads.getDownloadTask("ai_lvm_all") == null })
        assertEquals(context.getString(R.string.btn_install), button.text)

        // Installed again, the group is uninstalled after its dialog.
        tap(button)
        openNextStartedActivity(context)
        confirm()
        val installer = GlobalContext.get().get<UnitInstaller>()
        assertTrue("installed", waitFor(60) { button.state == 3 && installer.isInstalled(90061) })
        tap(button)
        confirm()
        assertTrue("uninstalled", waitFor(20) { !installer.isInstalled(90061) && button.state == 0 })
    }
}
