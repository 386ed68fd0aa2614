package com.oplus.aiunit.settings.module

import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.PrivacyListener
import com.oplus.rensalia.delegate.PrivacyPack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.settings.PrivacyTransparentActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Privacy consent asked for a calling app through the UI module's processor, as the running
 * program (App from the manifest) registered it: the transparent privacy window is started for the
 * caller's package and scene, and nothing counts as agreed before the user answers.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsProcessorTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun privacyAlertForACallerStartsThePrivacyWindow() {
        val app = RuntimeEnvironment.getApplication()
        val pack = PrivacyPack(object : PrivacyListener {
            override fun onPrivacyAgreed(agreed: Boolean) {}
        })
        pack.data.putString("package::package_name", "com.example.caller")
        pack.data.putString("package::scene_name", "download")
        AIDelegate.delegate(pack, Stamp("test", "ai::processor::ui", "ai::event::show_privacy_alert"))

        val started = shadowOf(app).nextStartedActivity
        assertEquals(PrivacyTransparentActivity::class.java.name, started.component?.className)
        val data = started.getBundleExtra("ai::key::activity_intent_data")!!
        assertEquals("com.example.caller", data.getString("package::package_name"))
        assertEquals("download", data.getString("package::scene_name"))
        assertFalse(SwitchCompat.getSettingsStore().getBoolean("ai::settings::user_privacy_agreed", false))
    }
}
