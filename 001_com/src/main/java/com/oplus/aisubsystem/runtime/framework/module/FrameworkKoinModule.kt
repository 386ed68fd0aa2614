/*
 * Registers the framework's bindings with Koin. Every IAIEngine request builds a new
 * LocalAIEngine, while DumpSource resolves to one FrameworkManager shared by all lookups. Each
 * constructor argument is fetched from the container by get(). The module applies to release
 * builds and to all process types.
 */
package com.oplus.aisubsystem.runtime.framework.module

import com.heytap.mspsdk.util.SdkUtils
import com.oplus.aisubsystem.runtime.framework.FrameworkManager
import com.oplus.aisubsystem.runtime.framework.LocalAIEngine
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.open.framework.IAIEngine
import app.dump.DumpSource
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module

class FrameworkKoinModule  : KoinModule, KoinComponent {
    override fun collectModules(): List<Module> {
        return listOf(
            SdkUtils.createKoinModule {
                factory<IAIEngine> { LocalAIEngine(get()) }
                single<DumpSource> { FrameworkManager(get()) }
            }
        )
    }

    override fun getBuildType(): BuildMode = BuildMode.RELEASE
    override fun getProcessType(): ProcessType = ProcessType.ALL
}
