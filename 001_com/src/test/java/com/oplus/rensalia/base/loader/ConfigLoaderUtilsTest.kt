package com.oplus.rensalia.base.loader

import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.update.ConfigManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * After the program's start, a config comes from the bundled asset until a delivered copy with a
 * higher version is stored; a delivered copy with a lower version leaves the asset in force.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigLoaderUtilsTest {

    @After
    fun stop() = stopKoin()

    private fun deliver(version: Int, process: String) {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "oap_process_config_v$version.json")
        file.writeText(
            """{"version":$version,"jsonConfig":{"oap_process":[{"process":"$process","oap_list":["oap_a"]}]}}"""
        )
        GlobalContext.get().get<ConfigManager>().onUpdate("oap_process_config", file.path)
    }

    private fun processInForce() = GlobalContext.get().get<IUnitConfigManager>()
        .queryOapProcessConfig("oap_process_config")!!.oapProcessList!!.single().processName

    @Test
    fun newestConfigWinsBetweenAssetAndStoredCopy() {
        assertEquals("worker20", processInForce())

        deliver(0, "worker7")
        assertEquals("worker20", processInForce())

        deliver(2, "worker5")
        assertEquals("worker5", processInForce())
    }
}
