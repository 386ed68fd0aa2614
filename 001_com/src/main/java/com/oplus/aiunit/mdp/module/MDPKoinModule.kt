/*
 * Registers two singleton config clients with Koin for release builds in the main process. Each
 * client is also resolvable through one extra interface type.
 */
package com.oplus.aiunit.mdp.module

import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.mdp.ConfigMdpClient
import com.oplus.rensalia.mdp.UnitConfigMdpClient
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import app.updater.BatchProcessor
import app.updater.UpdateChecker

class MDPKoinModule : KoinModule, KoinComponent {
    override fun collectModules(): List<Module> {
        return listOf(module {
            // Koin creates this client once, on first request, and returns the same instance for
            // lookups by its own type and by BatchProcessor.
            single {
                UnitConfigMdpClient()
            }.bind<BatchProcessor>()

            // The same single-instance rule applies here, with UpdateChecker as the extra type
            // this client can be injected as.
            single {
                ConfigMdpClient()
            }.bind<UpdateChecker>()
        })
    }

    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun getProcessType(): ProcessType = ProcessType.MAIN
}
