package com.oplus.aiunit

import android.content.Intent
import com.oplus.aiunit.update.ConfigUpdateManager
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.core.RensaLiaService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The program's start as Android does it: the manifest's App with all its Koin modules, then the AI
 * service created, bound and dumped. The dump is printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    companion object {
        init {
            ShadowLog.stream = System.out
        }
    }

    @After
    fun stop() = stopKoin()

    @Test
    fun appStartsAndServiceBindsAndDumps() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        val appModules = GlobalContext.get().getAll<AppModule>()
        println("App modules: ${appModules.map { it.javaClass.simpleName }}")
        // The schedule, quota and heavy-units configs come from the bundled assets, none missing.
        val configs = GlobalContext.get().get<ConfigUpdateManager>()
        assertNotNull(configs.taskScheduleConfig?.totalMemoryLimit)
        assertNotNull(configs.quotaControlConfig?.quotaConfigList)
        assertNotNull(configs.heavyUnitsUpdateConfig)
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("RensaLia-AI-LocalConfigLoader"))

        val service = Robolectric.buildService(RensaLiaService::class.java).create().get()
        assertNotNull(service.onBind(Intent()))

        val dump = service.dumpText()
        println(dump)
        assertTrue(dump.isNotEmpty())
    }
}
