package com.oplus.aiunit.settings

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.core.view.drawToBitmap
import androidx.preference.PreferenceFragmentCompat
import com.garberex.appcompat.preference.COUISwitchPreference
import com.oplus.ai.settingsui.R
import com.oplus.rensalia.base.compat.SwitchCompat
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The settings home of the started program (App from the manifest): its AI service platform page
 * shows its rows, and the Wi-Fi auto-download switch is stored and read back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RensaLiaSettingsActivityTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun togglingTheWlanSwitchStoresIt() {
        val context = RuntimeEnvironment.getApplication()
        // A device past its setup wizard, with privacy consent given (no consent dialog).
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        val before = SwitchCompat.isAutoDownloadEnabled(context)

        val activity = openSettings()
        // The page's rows, as its list shows them.
        val rows = listOf(R.string.settings_ai_service_platform_title, R.string.settings_ai_service_platform_wlan_auto_update_title,
            R.string.settings_ai_service_platform_privacy_title, R.string.settings_ai_service_platform_open_source_title)
            .map(context::getString)
        val list = page(activity).listView
        val shown = (0 until list.childCount).mapNotNull {
            list.getChildAt(it).findViewById<TextView>(android.R.id.title)?.text?.toString()
        }
        assertTrue(shown.toString(), shown.containsAll(rows))
        writeScreen(activity, "settings_home")

        wlan(activity).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(!before, SwitchCompat.isAutoDownloadEnabled(context))

        // A new screen reads the stored value back.
        assertEquals(!before, wlan(openSettings()).isChecked)
    }

    private fun openSettings(): RensaLiaSettingsActivity =
        Robolectric.buildActivity(RensaLiaSettingsActivity::class.java).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
        }

    private fun page(activity: RensaLiaSettingsActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_ai_service_platform) as PreferenceFragmentCompat

    private fun wlan(activity: RensaLiaSettingsActivity) =
        page(activity).findPreference<COUISwitchPreference>("ai::key::pref::ai_service_auto_update_wlan")!!
}

/** Writes the screen to a PNG in the directory the screens.dir property names, if set. */
fun writeScreen(activity: Activity, name: String) {
    val dir = System.getProperty("screens.dir") ?: return
    val bitmap = activity.window.decorView.drawToBitmap()
    File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
