package com.oplus.orange

import android.net.Uri
import android.os.Bundle
import app.unit.schedule.UnitManager2
import com.oplus.rensalia.base.thread.AIHandlerThread
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The unit-config provider from the manifest, called through the content resolver, answers with
 * the install configuration of a unit the runtime installed, and with nothing for an unknown id.
 */
@RunWith(RobolectricTestRunner::class)
class UnitConfigContentProviderTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun answersForInstalledUnitAndNotForUnknownId() {
        val context = RuntimeEnvironment.getApplication()
        // The App posts the unit config's start-up work (router load, Orange init) to this thread.
        val started = CountDownLatch(1)
        AIHandlerThread.handler.post { started.countDown() }
        assertTrue(started.await(60, TimeUnit.SECONDS))
        val zip = File(context.cacheDir, "unit.zip").also { file ->
            ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("model.bin")); it.write(1) }
        }
        val unitManager = GlobalContext.get().get<UnitManager2>()
        assertEquals(0, runBlocking(Dispatchers.IO) { unitManager.installUnit("990003", 2, zip, UnitType.ENGINE.value) })

        fun call(id: String): Bundle? = context.contentResolver.call(
            Uri.parse(UnitConfigContentProvider.RENSALIA_CONFIG_PROVIDER_URI),
            UnitConfigContentProvider.PARAM_VALUE_METHOD_GET_UNIT_CONFIG, null,
            Bundle().apply { putString(UnitConfigContentProvider.PARAM_VALUE_KEY_UNIT_CONFIG_ID, id) }
        )
        val answer = call("990003")!!.apply { classLoader = InstallConfiguration::class.java.classLoader }
        val config = answer.getParcelable(UnitConfigContentProvider.PARAM_VALUE_KEY_UNIT_CONFIG, InstallConfiguration::class.java)!!
        assertEquals(2, config.version)
        assertEquals(InstallState.INSTALLED, config.state)
        assertNull(call("424242"))
    }
}
