package com.oplus.rensalia.htlog.module

import binding.bind
import com.heytap.mspsdk.util.c_2
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import modules.Module
import org.koin.core.component.KoinComponent
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.registry.ScopeRegistry
import syslog.AISysLogService
import syslogimpl.AISysLogServiceImpl

class AISysLogKoinModule : KoinModule, KoinComponent {
    override fun collectModules(): List<Module> {
        return listOf(
            c_2.j {
                // Both definitions sit in the root scope with a null qualifier, so each resolves
                // by its type alone.
                val rootScope = ScopeRegistry.rootScopeQualifier

                /** 系统模块入口服务 */
                val appFactory = SingleInstanceFactory(
                    BeanDefinition<AISysModuleApplication>(
                        rootScope,
                        AISysModuleApplication::class,
                        null,
                        { AISysModuleApplication() },
                        Kind.Singleton,
                        emptyList(),
                    ),
                )
                indexPrimaryType(appFactory)
                // singletons are created eagerly when the module asks for it
                if (createdAtStart) {
                    prepareForCreationAtStart(appFactory)
                }
                // The extra AppModule binding lets this object be found among AppModule instances
                // as well as by its own class.
                KoinDefinition(this, appFactory).bind(AppModule::class)

                //日志输出
                val logFactory = SingleInstanceFactory(
                    BeanDefinition<AISysLogService>(
                        rootScope,
                        AISysLogService::class,
                        null,
                        { AISysLogServiceImpl },
                        Kind.Singleton,
                        emptyList(),
                    ),
                )
                // The log service has no secondary binding, so it resolves only as
                // AISysLogService. Its lambda hands out AISysLogServiceImpl as it stands rather
                // than constructing anything.
                indexPrimaryType(logFactory)
                if (createdAtStart) {
                    prepareForCreationAtStart(logFactory)
                }
            },
        )
    }

    /**
     * Registered for release builds and for every process.
     */
    override fun getBuildType() = BuildMode.RELEASE

    override fun getProcessType() = ProcessType.ALL

}
