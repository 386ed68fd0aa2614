/*
 * Opens the settings home, clicks its open-source preference and follows the intent that click
 * started. Robolectric only records started activities, so the statement activity is built by hand
 * from that captured intent. The test then waits for its content view to fill with the statement
 * text.
 */
package com.oplus.aiunit.settings

import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import com.oplus.ai.settingsui.R
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.settings.OpenSourceStatementActivity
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

/** The open-source row of the settings home (App from the manifest) opens the statement, which shows its text. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OpenSourceStatementTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun theOpenSourceRowShowsTheStatement() {
        val context = RuntimeEnvironment.getApplication()
        // The secure setting user_setup_complete is set to 1 before the home is created, so the
        // page is built for a finished setup.
        Settings.Secure.putInt(context.contentResolver, "user_setup_complete", 1)
        val home = Robolectric.buildActivity(RensaLiaSettingsActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val page = home.supportFragmentManager.findFragmentById(R.id.fragment_ai_service_platform) as PreferenceFragmentCompat

        page.findPreference<androidx.preference.Preference>("ai::key::pref::ai_service_open_source")!!.performClick()
        // Pops the intent the click recorded; it is null if the click started nothing.
        val started = shadowOf(context).nextStartedActivity
        assertEquals(OpenSourceStatementActivity::class.java.name, started.component?.className)

        // The statement is read off the main thread and then shown.
        val statement = Robolectric.buildActivity(OpenSourceStatementActivity::class.java, started).setup().get()
        val text = statement.findViewById<TextView>(R.id.tv_open_source_content)!!
        // Polls until the text is set, because the statement is loaded off the main thread.
        waitFor(5) { text.text.isNotEmpty() }
        // The text itself is the failure message, so a wrong statement shows what was loaded.
        assertTrue(text.text.toString(), text.text.startsWith("Open source statement"))
        // Does nothing unless the screens.dir system property is set.
        writeScreen(statement, "open_source_statement")
    }
}
