package com.oplus.orange.module

import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.orange.Orange
import com.oplus.orange.OrangeInstallManagerImpl
import com.oplus.orange.OrangeResManagerImpl
import com.oplus.orange.config.KVTool
import com.oplus.orange.database.ConfigurationRepository
import com.oplus.orange.database.InstallConfigurationDatabase
import com.oplus.orange.database.InstallConfigurationFactory
import com.oplus.orange.dependency.PluginDependencyManager
import org.koin.dsl.module
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.binds
import rensalia.orange.api.InstallManager

class OrangeKoinModule : KoinComponent,KoinModule {

    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun getProcessType(): ProcessType = ProcessType.ALL

    override fun collectModules(): List<Module> {
        return listOf(
            module {
                single { OrangeResManagerImpl(get()) } binds arrayOf()

                single { OrangeInstallManagerImpl(get()) } binds arrayOf()

                single { Orange() } bind InstallManager::class

                single { KVTool(get()) }
                single { InstallConfigurationFactory() }
                single { get<InstallConfigurationFactory>().createDataBase(get()) }
                single { get<InstallConfigurationDatabase>().installConfigurationDao() }
                single { ConfigurationRepository(get()) }
                single { PluginDependencyManager() }
            }
        )
    }
}
