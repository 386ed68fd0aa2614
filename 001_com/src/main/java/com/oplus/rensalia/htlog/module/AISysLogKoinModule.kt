package com.oplus.rensalia.htlog.module

import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import org.koin.core.component.KoinComponent
import syslog.AISysLogService
import syslogimpl.AISysLogServiceImpl
import org.koin.dsl.module
import org.koin.dsl.bind
import org.koin.core.module.Module

class AISysLogKoinModule : KoinModule, KoinComponent {
    override fun collectModules(): List<Module> {
        return listOf(
            module {
                // Both definitions sit in the root scope with a null qualifier, so each resolves
                // by its type alone.
                /** 系统模块入口服务 */
                // The extra AppModule binding lets this object be found among AppModule instances
                // as well as by its own class.
                single<AISysModuleApplication> { AISysModuleApplication() } bind AppModule::class

                //日志输出
                single<AISysLogService> { AISysLogServiceImpl }
                // The log service has no secondary binding, so it resolves only as
                // AISysLogService. Its lambda hands out AISysLogServiceImpl as it stands rather
                // than constructing anything.
            },
        )
    }

    /**
     * Registered for release builds and for every process.
     */
    override fun getBuildType() = BuildMode.RELEASE

    override fun getProcessType() = ProcessType.ALL

}
