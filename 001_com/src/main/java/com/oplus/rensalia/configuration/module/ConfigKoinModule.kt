/*
 * Registers the configuration layer's singletons with Koin: unit config managers, updaters,
 * checkers, and a Room-style database chain built from a factory. Each definition is resolved from
 * the same Koin graph, so a type is built from the Context and other singletons declared here. The
 * database comes from its factory, and the DAO, database manager and local store all reuse that
 * one database and one converter. Alongside the module list, the class reports a fixed process
 * type and build mode.
 */
package com.oplus.rensalia.configuration.module

import android.content.Context
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.aiunit.configuration.UnitConfigManager
import com.oplus.rensalia.configuration.checker.BaseUnitCheckerImpl
import com.oplus.rensalia.configuration.checker.IBaseUnitChecker
import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import com.oplus.rensalia.configuration.database.ConfigDao
import com.oplus.rensalia.configuration.database.ConfigDataBaseManager
import com.oplus.rensalia.configuration.database.ConfigDatabase
import com.oplus.rensalia.configuration.database.ConfigDatabaseFactory
import com.oplus.rensalia.configuration.database.UnitConfigEntityConverter
import com.oplus.aiunit.update.ConfigManager
import com.oplus.aiunit.update.ConfigUpdateManager
import com.oplus.aiunit.update.IHeavyUnitsUpdateConfigProvider
import com.oplus.aiunit.update.IQuotaControlConfigProvider
import com.oplus.aiunit.update.ITaskScheduleConfigProvider
import com.oplus.rensalia.update.UnitConfigUpdater
import org.koin.core.component.KoinComponent
import org.koin.dsl.module
import org.koin.dsl.bind
import org.koin.dsl.binds
import org.koin.core.module.Module

class ConfigKoinModule : KoinModule, KoinComponent {

    override fun collectModules(): List<Module> {
        // Every definition is a singleton in the root scope; eagerly created ones are queued for start-up
        return listOf(module {
            // Binding AppModule makes this same instance resolvable by either type, so both
            // lookups return one object.
            single<ConfigModuleApplication> { ConfigModuleApplication() } bind AppModule::class

            // Context is not declared in this module, so it must already be in the graph, or
            // get<Context>() throws when this is first resolved.
            single<UnitConfigManager> { UnitConfigManager(get<Context>()) } bind IUnitConfigManager::class

            single<UnitConfigUpdater> { UnitConfigUpdater(get<Context>()) }

            single<ConfigDatabaseFactory> { ConfigDatabaseFactory(get<Context>()) }

            // createDatabase runs once for the singleton, so the DAO below and
            // ConfigDataBaseManager share this database instead of opening separate ones.
            single<ConfigDatabase> { get<ConfigDatabaseFactory>().createDatabase() }

            single<ConfigDao> { get<ConfigDatabase>().configDao() }

            single<UnitConfigEntityConverter> { UnitConfigEntityConverter() }

            single<ConfigDataBaseManager> {
                ConfigDataBaseManager(
                    get<ConfigDatabase>(),
                    get<UnitConfigEntityConverter>()
                )
            }

            // Gets the same converter singleton that ConfigDataBaseManager holds, so both use one
            // converter instance.
            single<LocalUnitStore> {
                LocalUnitStore(
                    get<Context>(),
                    get<ConfigDataBaseManager>(),
                    get<UnitConfigEntityConverter>()
                )
            }

            // The config providers that other parts inject are this one manager.
            single<ConfigUpdateManager> { ConfigUpdateManager() } binds arrayOf(
                ITaskScheduleConfigProvider::class,
                IQuotaControlConfigProvider::class,
                IHeavyUnitsUpdateConfigProvider::class
            )

            single<BaseUnitCheckerImpl> { BaseUnitCheckerImpl(get<Context>()) } bind IBaseUnitChecker::class

            single<ConfigManager> { ConfigManager(get<Context>()) }
        })
    }

    /**
     * Returns a constant, so this module always reports the main process.
     */
    override fun getProcessType(): ProcessType {
        return ProcessType.MAIN
    }

    /**
     * Returns a constant, so the reported build mode is always release.
     */
    override fun getBuildType(): BuildMode {
        return BuildMode.RELEASE
    }
}
