package com.oplus.aiunit.configuration

import android.content.Intent
import com.oplus.rensalia.core.RensaLiaService
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter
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

        val dump = StringWriter()
        val method = RensaLiaService::class.java.getDeclaredMethod(
            "dump", FileDescriptor::class.java, PrintWriter::class.java, Array<String>::class.java
        )
        method.isAccessible = true
        PrintWriter(dump).use { method.invoke(service, FileDescriptor(), it, arrayOf("configuration")) }

        val text = dump.toString()
        assertTrue(text, text.contains("Config Size: 1"))
        assertTrue(text, text.contains("Unit Id: 185622532, Unit Name: cloud_image_deblur"))
        assertTrue(text, text.contains("API Name : image_deblur"))
    }
}
