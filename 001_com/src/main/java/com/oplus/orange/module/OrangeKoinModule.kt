/*
 * Registers the plugin install and resource services as Koin singletons, for release builds and
 * every process type. Each definition's constructor arguments come from get(), which Koin resolves
 * by type when the instance is first created. The install-configuration storage is built as a
 * chain: the factory definition creates the database, and the database supplies its DAO.
 */
package com.oplus.orange.module

import com.heytap.mspsdk.util.SdkUtils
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
import com.oplus.orange.interfaceorangeinstall.IOrangeHookManager
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallConfig
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallOperator
import com.oplus.orange.interfaceorangeinstall.IOrangeInstallQuery
import com.oplus.orange.interfaceorangeinstall.IOrangeLaunchOperator
import com.oplus.orange.interfaceorangeinstall.IOrangeLifecycleManager
import com.oplus.orange.interfaceorangeinstall.IOrangeUninstallOperator
import com.oplus.orange.interfaceorangeres.IOrangeResConfigQuery
import com.oplus.orange.interfaceorangeres.IOrangeResConfigWriter
import com.oplus.orange.interfaceorangeres.IOrangeResInitializer
import com.oplus.orange.interfaceorangeres.IOrangeResInvalidConfigManager
import com.oplus.orange.interfaceorangeres.IOrangeResPathProvider
import com.oplus.orange.interfaceorangeres.IOrangeResStateManager
import com.oplus.orange.plugin.ORuntime
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.binds
import rensalia.orange.api.InstallManager

class OrangeKoinModule : KoinComponent,KoinModule {

    override fun getBuildType(): BuildMode = BuildMode.RELEASE

    override fun getProcessType(): ProcessType = ProcessType.ALL

    /**
     * Returns a single module built through SdkUtils.createKoinModule, holding every definition
     * below.
     */
    override fun collectModules(): List<Module> {
        return listOf(
            SdkUtils.createKoinModule {
                // One shared instance answers all six resource interfaces, so state set through
                // one interface is seen through the others.
                single { OrangeResManagerImpl(get()) } binds arrayOf(
                    IOrangeResConfigQuery::class, IOrangeResStateManager::class, IOrangeResPathProvider::class,
                    IOrangeResConfigWriter::class, IOrangeResInvalidConfigManager::class, IOrangeResInitializer::class
                )

                // The same install-manager instance is returned for all eight bound types,
                // including ORuntime.
                single { OrangeInstallManagerImpl(get()) } binds arrayOf(
                    IOrangeInstallConfig::class, IOrangeInstallOperator::class, IOrangeLaunchOperator::class,
                    IOrangeUninstallOperator::class, IOrangeLifecycleManager::class, IOrangeInstallQuery::class,
                    IOrangeHookManager::class, ORuntime::class
                )

                // Callers that ask for InstallManager receive this single Orange instance.
                single { Orange() } bind InstallManager::class

                single { KVTool(get()) }
                single { InstallConfigurationFactory() }
                // The database is created once, on its first request, from the factory definition
                // above and one further argument resolved by get().
                single { get<InstallConfigurationFactory>().createDataBase(get()) }
                // The DAO is taken from that single database, so every consumer of it shares that
                // database.
                single { get<InstallConfigurationDatabase>().installConfigurationDao() }
                // Its get() argument is resolved by type from the definitions in this module or
                // elsewhere in the container.
                single { ConfigurationRepository(get()) }
                single { PluginDependencyManager() }
            }
        )
    }
}
