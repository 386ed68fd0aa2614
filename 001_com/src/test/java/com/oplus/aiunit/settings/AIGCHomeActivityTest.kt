package com.oplus.aiunit.settings

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.oplus.ai.settingsui.R
import com.oplus.aiunit.download.publishUnit
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.settings.common.UIController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * The AIGC home page of the started program, opened by the action its settings search result names:
 * it lists the on-device models the unit configs offer, and a row opens that model's detail page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AIGCHomeActivityTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun homeListsTheOfferedModelAndOpensItsDetail() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", true)
        // An on-device large model for the eraser, as a config update publishes it.
        publishUnit(context, 90061, "aigc_sdinpainting", "http://127.0.0.1:9/aigc_sdinpainting.zip", 2048, "00",
            extra = ",\"isLLM\":true,\"scenes\":[\"local_call_inpaint_oap\"]")
        UIController.queryLLMSettingsList()

        val intent = Intent("com.oplus.rensalia.intent.action.AIGCHome").setPackage(context.packageName)
        assertEquals(AIGCHomeActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(AIGCHomeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = activity.supportFragmentManager.findFragmentById(R.id.fragment_aigc_home) as PreferenceFragmentCompat
        val eraser = page.findPreference<Preference>("ai::key::pref::aigc_sdinpainting")!!
        assertTrue(eraser.isVisible)
        assertFalse(page.findPreference<Preference>("ai::key::pref::aigc_call_summary")!!.isVisible)
        writeScreen(activity, "aigc_home")

        eraser.performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(AIGCDetailActivity::class.java.name, context.packageManager.resolveActivity(detail, 0)!!.activityInfo.name)
        assertEquals("aigc_sdinpainting", detail.getBundleExtra("ai::key::activity_intent_data")!!.getString("package::unit_name"))
    }
}
