package com.oplus.aiunit.settings

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import com.oplus.ai.settingsui.R
import com.oplus.aiunit.download.openNextStartedActivity
import com.oplus.aiunit.download.publishUnit
import com.oplus.aiunit.download.validatedWifiAndStorage
import com.oplus.aiunit.download.waitFor
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.settings.OfflineLargeModelFragment
import com.oplus.rensalia.settings.common.UIController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The offline large-model page of the started program, opened by the action its settings search
 * result names: it shows the on-device model group the unit configs offer with its size, and its
 * download button hands the group to the download module, which asks for confirmation first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AIGCHomeActivityTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun pageShowsTheOfferedModelGroupAndItsDownloadNeedsTheNetworkAndAsksFirst() {
        val context = RuntimeEnvironment.getApplication()
        validatedWifiAndStorage(context)
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        // An on-device large model for the eraser, as a config update publishes it, in the vision group scene.
        publishUnit(context, 90061, "aigc_sdinpainting", "http://127.0.0.1:9/aigc_sdinpainting.zip", 2048, "00",
            extra = ",\"isLLM\":true,\"scenes\":[\"local_call_inpaint_oap\",\"ai_lvm_all\"]")
        UIController.queryLLMSettingsList()

        val intent = Intent("com.oplus.rensalia.intent.action.AIGCHome").setPackage(context.packageName)
        assertEquals(AIGCHomeActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(AIGCHomeActivity::class.java, intent).setup().get()
        val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_aigc_home) as OfflineLargeModelFragment
        // The eraser belongs to the vision group, shown with the size still to fetch (2048 bytes).
        assertTrue(waitFor(10) { page.visionGroupCategory?.isVisible == true && page.visionStatusView?.text?.contains("2.0 KB") == true })
        assertEquals(context.getString(R.string.btn_install), page.visionButton!!.text)
        writeScreen(activity, "offline_large_model")

        // Without a network the tap shows the network dialog and starts nothing. The page's taps
        // count only a second after the last one, on the program's clock.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        page.visionButton!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("network dialog shown", ShadowDialog.getLatestDialog()?.isShowing == true)
        assertNull(shadowOf(context).peekNextStartedActivity())
        ShadowDialog.getLatestDialog().dismiss()

        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        page.visionButton!!.performClick()
        openNextStartedActivity(context)
        assertTrue("confirm dialog shown", (ShadowDialog.getLatestDialog() as AlertDialog).isShowing)
    }
}
