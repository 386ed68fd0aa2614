package com.oplus.aiunit

import android.content.Intent
import app.updater.UpdateChecker
import com.oplus.aiunit.update.ConfigUpdateManager
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.core.RensaLiaService
import com.oplus.rensalia.open.framework.IAIEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import rensalia.orange.api.InstallManager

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
        val koin = GlobalContext.get()
        // Each module the App lists, and the account module found through META-INF/services, is
        // loaded in the main process: the start steps of those that have one ...
        val appModules = koin.getAll<AppModule>().map { it.javaClass.simpleName }
        println("App modules: $appModules")
        assertEquals(
            setOf(
                "AppInitializer", "AISysModuleApplication", "AutoDownloadModuleApplication", "BoardModuleApplication",
                "DCSModuleApplication", "OPushModuleApplication", "ScheduleModuleApplication", "StatisticalApplicationModule",
                "UIModuleApplication", "ConfigModuleApplication", "UnitModuleApplication", "AccountModuleApplication"
            ),
            appModules.toSet()
        )
        // ... and the engine framework, config client and Orange modules, which have none.
        assertNotNull(koin.getOrNull<IAIEngine>())
        assertNotNull(koin.getOrNull<UpdateChecker>())
        assertNotNull(koin.getOrNull<InstallManager>())
        // The schedule, quota and heavy-units configs come from the bundled assets, none missing.
        val configs = koin.get<ConfigUpdateManager>()
        assertNotNull(configs.taskScheduleConfig?.totalMemoryLimit)
        assertNotNull(configs.quotaControlConfig?.quotaConfigList)
        assertNotNull(configs.heavyUnitsUpdateConfig)
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("RensaLia-AI-LocalConfigLoader"))

        val service = Robolectric.buildService(RensaLiaService::class.java).create().get()
        assertNotNull(service.onBind(Intent()))
        // Each tag's content is checked in ConfigurationDumpTest.
        println(service.dumpText())
    }
}
