/*
 * Declares the Koin dependency graph for the download feature, limited to the main process and to
 * release builds. Each entry is a singleton, created once on first request and then reused. Where
 * bind is used, the same instance is also handed out to callers who ask for that interface type.
 * Constructor arguments written as get() are resolved from this graph or from other loaded
 * modules.
 */
package com.oplus.rensalia.download.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.download.engine.DownloadEngine
import com.oplus.rensalia.download.engine.DownloadEngineManager
import com.oplus.rensalia.download.engine.DownloadEngineManagerImpl
import com.oplus.rensalia.download.engine.manager.TaskManager
import com.oplus.rensalia.download.engine.store.CacheStore
import com.oplus.rensalia.download.engine.store.FileCacheStore
import com.oplus.aiunit.download.manager.DownloadManager
import com.oplus.rensalia.download.strategy.UnitDownLoadManager
import download.DownloadManagerService
import download.UnitScheduler
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

class DownloadKoinModule : KoinModule, KoinComponent {
    override fun getProcessType(): ProcessType = ProcessType.MAIN
    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun collectModules(): List<Module> = listOf(
        module {
            single { AutoDownloadModuleApplication() }.bind<AppModule>()
            single { UnitDownLoadManager() }.bind<UnitScheduler>()
            // Each get() here and below is resolved by the constructor's parameter type, so
            // whatever that type needs must also be registered.
            single { DownloadEngineManager(get()) }.bind<DownloadEngine>()
            single { DownloadManager(get()) }.bind<DownloadManagerService>()
            single { DownloadEngineManagerImpl(get()) }
            single { CacheStore(get()) }.bind<FileCacheStore>()
            single { TaskManager() }
        }
    )
}
