/*
 * Builds the Koin wiring for this feature: a single module with three singletons. Each singleton
 * is also bound to an interface, so looking up AppModule, TrackDataSink or RunningConfigListener
 * returns that same instance. The module reports itself as a release build that applies to all
 * process types.
 */
package com.oplus.rensalia.dcs.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.dcs.DcsDataManager
import com.oplus.rensalia.dcs.DcsTrackManager
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import tracking.RunningConfigListener
import tracking.TrackDataSink

class DCSKoinModule : KoinModule, KoinComponent {

    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun collectModules(): List<Module> {
        // Each single is created once per Koin container, on first lookup.
        val dcsLocalModule = module {
            single { DCSModuleApplication() } bind AppModule::class
            single { DcsTrackManager() } bind TrackDataSink::class
            single { DcsDataManager() } bind RunningConfigListener::class
        }
        return listOf(dcsLocalModule)
    }

    override fun getProcessType(): ProcessType = ProcessType.ALL
}
