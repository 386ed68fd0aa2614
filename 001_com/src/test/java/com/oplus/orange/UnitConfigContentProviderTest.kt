/*
 * Installs a test engine unit through WorkerTestSupport, then calls the unit-config provider's get
 * method through the content resolver, as another app would. A known id returns a bundle holding a
 * parcelable InstallConfiguration, and an unknown id returns a null bundle.
 */
package com.oplus.orange

import android.net.Uri
import android.os.Bundle
import com.oplus.aiunit.core.WorkerTestSupport
import com.oplus.aiunit.core.awaitStart
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.orange.data.InstallConfiguration
import com.oplus.rensalia.orange.data.InstallState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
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
        WorkerTestSupport(context, "test_engine").apply {
            // Waits for the program's start to finish, because installUnit relies on the runtime
            // being up.
            awaitStart()
            installUnit(990003, oapZip("test_engine"), UnitType.ENGINE.value)
        }

        // Each call builds the provider Uri and passes the id as a string extra under the
        // provider's own key.
        fun call(id: String): Bundle? = context.contentResolver.call(
            Uri.parse(UnitConfigContentProvider.RENSALIA_CONFIG_PROVIDER_URI),
            UnitConfigContentProvider.PARAM_VALUE_METHOD_GET_UNIT_CONFIG, null,
            Bundle().apply { putString(UnitConfigContentProvider.PARAM_VALUE_KEY_UNIT_CONFIG_ID, id) }
        )
        // The bundle is unparcelled with its class loader, which is set so that
        // InstallConfiguration can be found when the parcelable is read.
        val answer = call("990003")!!.apply { classLoader = InstallConfiguration::class.java.classLoader }
        val config = answer.getParcelable(UnitConfigContentProvider.PARAM_VALUE_KEY_UNIT_CONFIG, InstallConfiguration::class.java)!!
        assertEquals(1, config.version)
        assertEquals(InstallState.INSTALLED, config.state)
        // 424242 was never installed, so the provider returns no bundle at all rather than an
        // empty one.
        assertNull(call("424242"))
    }
}
