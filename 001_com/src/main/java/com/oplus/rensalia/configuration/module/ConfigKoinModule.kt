package com.oplus.rensalia.configuration.module

import android.content.Context
import com.heytap.mspsdk.util.c_2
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
import com.oplus.rensalia.update.UnitConfigUpdater
import org.koin.core.component.KoinComponent
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.instance.SingleInstanceFactory
import org.koin.core.registry.ScopeRegistry
import app.scope.registry.a_2
import kotlin.reflect.KClass

class ConfigKoinModule : KoinModule, KoinComponent {

    override fun collectModules(): List<a_2> {
        // Every definition is a singleton in the root scope; eagerly created ones are queued for start-up
        return listOf(c_2.j { module ->
            val rootScope = ScopeRegistry.e
            val createdAtStart = module.a

            val applicationFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, ConfigModuleApplication::class, null,
                    { ConfigModuleApplication() }, Kind.Singleton, emptyList())
            )
            module.a(applicationFactory)
            if (createdAtStart) {
                module.b(applicationFactory)
            }
            w9.a_2.a(KoinDefinition(module, applicationFactory), AppModule::class)

            val unitConfigManagerFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, UnitConfigManager::class, null,
                    { UnitConfigManager(b<Context>(null, Context::class, null)) }, Kind.Singleton, emptyList())
            )
            module.a(unitConfigManagerFactory)
            if (createdAtStart) {
                module.b(unitConfigManagerFactory)
            }
            w9.a_2.a(KoinDefinition(module, unitConfigManagerFactory), IUnitConfigManager::class)

            val unitConfigUpdaterFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, UnitConfigUpdater::class, null,
                    { UnitConfigUpdater(b<Context>(null, Context::class, null)) }, Kind.Singleton, emptyList())
            )
            module.a(unitConfigUpdaterFactory)
            if (createdAtStart) {
                module.b(unitConfigUpdaterFactory)
            }

            val databaseFactoryFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, ConfigDatabaseFactory::class, null,
                    { ConfigDatabaseFactory(b<Context>(null, Context::class, null)) }, Kind.Singleton, emptyList())
            )
            module.a(databaseFactoryFactory)
            if (createdAtStart) {
                module.b(databaseFactoryFactory)
            }

            val databaseFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, ConfigDatabase::class, null,
                    { b<ConfigDatabaseFactory>(null, ConfigDatabaseFactory::class, null).createDatabase() },
                    Kind.Singleton, emptyList())
            )
            module.a(databaseFactory)
            if (createdAtStart) {
                module.b(databaseFactory)
            }

            val daoFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, ConfigDao::class, null,
                    { b<ConfigDatabase>(null, ConfigDatabase::class, null).configDao() },
                    Kind.Singleton, emptyList())
            )
            module.a(daoFactory)
            if (createdAtStart) {
                module.b(daoFactory)
            }

            val converterFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, UnitConfigEntityConverter::class, null,
                    { UnitConfigEntityConverter() }, Kind.Singleton, emptyList())
            )
            module.a(converterFactory)
            if (createdAtStart) {
                module.b(converterFactory)
            }

            val dataBaseManagerFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, ConfigDataBaseManager::class, null,
                    {
                        ConfigDataBaseManager(
                            b<ConfigDatabase>(null, ConfigDatabase::class, null),
                            b<UnitConfigEntityConverter>(null, UnitConfigEntityConverter::class, null)
                        )
                    }, Kind.Singleton, emptyList())
            )
            module.a(dataBaseManagerFactory)
            if (createdAtStart) {
                module.b(dataBaseManagerFactory)
            }

            val localUnitStoreFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, LocalUnitStore::class, null,
                    {
                        LocalUnitStore(
                            b<Context>(null, Context::class, null),
                            b<ConfigDataBaseManager>(null, ConfigDataBaseManager::class, null),
                            b<UnitConfigEntityConverter>(null, UnitConfigEntityConverter::class, null)
                        )
                    }, Kind.Singleton, emptyList())
            )
            module.a(localUnitStoreFactory)
            if (createdAtStart) {
                module.b(localUnitStoreFactory)
            }

            val updateManagerFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, ConfigUpdateManager::class, null,
                    { ConfigUpdateManager() }, Kind.Singleton, emptyList())
            )
            module.a(updateManagerFactory)
            if (createdAtStart) {
                module.b(updateManagerFactory)
            }
            w9.a_2.b(KoinDefinition(module, updateManagerFactory), arrayOf<KClass<*>>())

            val baseUnitCheckerFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, BaseUnitCheckerImpl::class, null,
                    { BaseUnitCheckerImpl(b<Context>(null, Context::class, null)) }, Kind.Singleton, emptyList())
            )
            module.a(baseUnitCheckerFactory)
            if (createdAtStart) {
                module.b(baseUnitCheckerFactory)
            }
            w9.a_2.a(KoinDefinition(module, baseUnitCheckerFactory), IBaseUnitChecker::class)

            val configManagerFactory = SingleInstanceFactory(
                BeanDefinition(rootScope, ConfigManager::class, null,
                    { ConfigManager(b<Context>(null, Context::class, null)) }, Kind.Singleton, emptyList())
            )
            module.a(configManagerFactory)
            if (createdAtStart) {
                module.b(configManagerFactory)
            }
        })
    }

    override fun getProcessType(): ProcessType {
        return ProcessType.MAIN
    }

    override fun getBuildType(): BuildMode {
        return BuildMode.RELEASE
    }
}
