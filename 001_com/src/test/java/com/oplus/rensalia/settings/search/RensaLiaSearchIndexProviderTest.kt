package com.oplus.rensalia.settings.search

import android.database.Cursor
import android.net.Uri
import com.oplus.ai.settingsui.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The system Settings search reads the started program's search provider (from the manifest). */
@RunWith(RobolectricTestRunner::class)
class RensaLiaSearchIndexProviderTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    private fun query(path: String): Cursor = app.contentResolver.query(
        Uri.parse("content://com.oplus.rensalia.settings.search/settings/$path"), null, null, null, null
    )!!

    @Test
    fun searchIndexesTheSettingsHomeAndHidesFeaturesWithoutModels() {
        // No offline large model is offered, so only the settings home is indexed.
        query("indexables_xml_res").use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(R.xml.fragment_ai_service_platform, it.getInt(it.getColumnIndex("xmlResId")))
            // The settings app opens the result by this class name, which must be the program's activity.
            Class.forName(it.getString(it.getColumnIndex("intentTargetClass")))
        }
        query("indexables_raw").use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(app.getString(R.string.app_name), it.getString(it.getColumnIndex("title")))
        }
        query("non_indexables_key").use {
            val keys = generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
            assertTrue(keys.toString(), keys.contains("ai::settings::voice_scribe_use_type"))
        }
    }
}
