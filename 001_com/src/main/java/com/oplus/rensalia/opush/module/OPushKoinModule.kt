/*
 * Builds one Koin module holding two singletons, one bound as an AppModule and one as an
 * EventPublisher, and tags this module for the release build mode and the main process.
 */
package com.oplus.rensalia.opush.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.IKoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.dratelin.EventPublisher
import org.koin.core.component.KoinComponent
import org.koin.dsl.module
import app.push.OPushPublisher
import org.koin.dsl.bind
import org.koin.core.module.Module

class OPushKoinModule : IKoinModule, KoinComponent {

    override fun collectModules(): List<Module> {
        return listOf(
            module {
                single { OPushModuleApplication() } bind AppModule::class
                // Koin resolves get() from the same container on first lookup, so this lookup
                // fails unless a definition exists for OPushPublisher's constructor parameter
                // type.
                single { OPushPublisher(get()) } bind EventPublisher::class
            }
        )
    }

    override fun getBuildType(): BuildMode {
        return BuildMode.RELEASE
    }

    override fun getProcessType(): ProcessType {
        return ProcessType.MAIN
    }
}
