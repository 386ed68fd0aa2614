/*
 * Gives Koin one module holding a single UIModuleApplication instance, bound to AppModule so it
 * can be resolved by that type, and reports it for RELEASE builds in the MAIN process.
 */
package com.oplus.aiunit.settings.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

internal class UIKoinModule : KoinModule, KoinComponent {
    override fun getBuildType(): BuildMode = BuildMode.RELEASE
    override fun getProcessType(): ProcessType = ProcessType.MAIN

    override fun collectModules(): List<Module> {
        return listOf(
            module {
                single { UIModuleApplication() } bind AppModule::class
            }
        )
    }
}
