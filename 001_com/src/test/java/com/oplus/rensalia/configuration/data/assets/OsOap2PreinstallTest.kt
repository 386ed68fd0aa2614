package com.oplus.rensalia.configuration.data.assets

import com.oplus.aiunit.dumpText
import android.content.Context
import android.content.Intent
import android.os.Environment
import com.oplus.aiunit.RobolectricApp
import com.oplus.aiunit.core.awaitStart
import com.oplus.rensalia.core.RensaLiaService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/**
 * An OAP unit pre-installed on the system partition as an OAP2 package (an APK whose manifest
 * meta-data carry unitType, schemaVersion and the unit's fields) is read at the program's start and
 * its unit config joins the stored configs.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = OsOap2PreinstallTest.DeviceApp::class)
class OsOap2PreinstallTest {

    /** The manifest's App on a device whose system partition holds etc/aisubsystemv2/unit/test_oap.apk. */
    class DeviceApp : RobolectricApp() {
        override fun attachBaseContext(base: Context) {
            val root = File(base.dataDir.parentFile, "system")
            val unitDir = File(root, "etc/aisubsystemv2/unit").apply { mkdirs() }
            val manifest = File(root, "AndroidManifest.xml")
            manifest.writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.oap">
                |  <application>
                |    <meta-data android:name="unitType" android:value="OAP"/>
                |    <meta-data android:name="schemaVersion" android:value="2.0.0"/>
                |    <meta-data android:name="oapId" android:value="990101"/>
                |    <meta-data android:name="oapName" android:value="test_oap"/>
                |    <meta-data android:name="oapVersion" android:value="3"/>
                |    <meta-data android:name="oapApi" android:value="test_oap_api"/>
                |  </application>
                |</manifest>""".trimMargin()
            )
            val aapt = ProcessBuilder(
                "aapt", "package", "-f", "-M", manifest.path,
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", File(unitDir, "test_oap.apk").path,
            ).inheritIO().start()
            assertEquals(0, aapt.waitFor())
            systemRoot = Environment.getRootDirectory()
            ReflectionHelpers.setStaticField(Environment::class.java, "DIR_ANDROID_ROOT", root)
            super.attachBaseContext(base)
        }
    }

    @After
    fun stop() {
        stopKoin()
        ReflectionHelpers.setStaticField(Environment::class.java, "DIR_ANDROID_ROOT", systemRoot)
    }

    @Test
    fun oap2PackageOnSystemPartitionAddsItsUnitConfig() {
        // The App posts the unit config's start-up work (router load) to this thread.
        awaitStart()

        val service = Robolectric.buildService(RensaLiaService::class.java).create().get()
        service.onBind(Intent())
        val text = service.dumpText("configuration")
        assertTrue(text, text.contains("Unit Id: 990101, Unit Name: test_oap"))
    }

    companion object {
        private var systemRoot: File? = null
    }
}
