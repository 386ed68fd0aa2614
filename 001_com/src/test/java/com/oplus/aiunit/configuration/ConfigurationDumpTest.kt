package com.oplus.aiunit.configuration

import com.oplus.aiunit.dumpText
import android.content.Intent
import com.oplus.rensalia.core.RensaLiaService
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The service's "configuration" dump, after the program's start, prints the unit configs stored
 * from the bundled assets.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigurationDumpTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun configurationDumpPrintsStoredUnitConfigs() {
        val service = Robolectric.buildService(RensaLiaService::class.java).create().get()
        service.onBind(Intent())

        val text = service.dumpText("configuration")
        assertTrue(text, text.contains("Config Size: 1"))
        assertTrue(text, text.contains("Unit Id: 185622532, Unit Name: cloud_image_deblur"))
        assertTrue(text, text.contains("API Name : image_deblur"))
    }
}
