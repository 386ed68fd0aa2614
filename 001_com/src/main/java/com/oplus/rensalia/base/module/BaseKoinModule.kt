/*
 * Koin registration for the base module, declared for every process type and for the release build
 * mode. It supplies one Koin module with a single AppInitializer bound as AppModule, so the same
 * instance is returned when code asks for the AppModule interface.
 */
package com.oplus.rensalia.base.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import org.koin.core.component.KoinComponent
import org.koin.dsl.bind
import org.koin.dsl.module

class BaseKoinModule : KoinModule, KoinComponent {

    override fun getProcessType(): ProcessType {
        return ProcessType.ALL
    }

    override fun getBuildType(): BuildMode {
        return BuildMode.RELEASE
    }

    override fun collectModules() = listOf(
        module {
            single {
                AppInitializer()
            } bind AppModule::class
        },
    )
}
