package com.oplus.rensalia.statistical.module

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.room.Room
import di.koin.BeanBinding
import com.heytap.mspsdk.util.SdkUtils
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.koin.BuildMode
import com.oplus.rensalia.base.koin.KoinModule
import com.oplus.rensalia.base.koin.ProcessType
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.statistical.dbHelper.manager.StatDatabase
import com.oplus.rensalia.statistical.quality.AISystemReporter
import com.oplus.rensalia.statistical.quality.StatsDumpManager
import com.oplus.rensalia.statistical.quality.callStats.CallStatRepository
import com.oplus.rensalia.statistical.quality.callStats.CallStatsReporter
import app.config.ConfigHolder
import app.dcs.DcsCallback
import keys.RootKey
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.instance.SingleInstanceFactory
import app.scope.registry.Scope2
import app.report.DumpHandler
import app.report.StatisticListener
import java.io.IOException

class StatisticalKoinModule : KoinModule, KoinComponent {
    /**
     * Both supertypes declare getKoin, so Kotlin requires an explicit override. This one picks the
     * KoinComponent implementation.
     */
    override fun getKoin(): Koin {
        return super<KoinComponent>.getKoin()
    }

    override fun getBuildType(): BuildMode {
        return BuildMode.RELEASE
    }

    override fun getProcessType(): ProcessType {
        return ProcessType.ALL
    }

    override fun collectModules(): List<Scope2> {
        return listOf(SdkUtils.createKoinModule {
            // Every definition below is a singleton in the root scope
            val rootKey: RootKey = org.koin.core.registry.b.e

            val applicationModuleFactory = SingleInstanceFactory(
                BeanDefinition<StatisticalApplicationModule>(
                    rootKey,
                    StatisticalApplicationModule::class,
                    null,
                    { StatisticalApplicationModule() },
                    Kind.Singleton,
                    emptyList()
                )
            )
            this.registerFactory(applicationModuleFactory)
            // Read once and applied to every definition below, so either all of them are eager or
            // none are.
            val createdAtStart: Boolean = this.createdAtStart
            if (createdAtStart) {
                this.registerEagerFactory(applicationModuleFactory)
            }
            // Also exposes the same singleton under AppModule, so lookups by that interface get
            // this instance rather than a new one.
            BeanBinding.bind(org.koin.core.definition.b(this, applicationModuleFactory), AppModule::class)

            val statisticListenerFactory = SingleInstanceFactory(
                BeanDefinition<StatisticListener>(
                    rootKey,
                    StatisticListener::class,
                    null,
                    { AISystemReporter() },
                    Kind.Singleton,
                    emptyList()
                )
            )
            // Registered under StatisticListener, so consumers never see AISystemReporter
            // directly.
            this.registerFactory(statisticListenerFactory)
            if (createdAtStart) {
                this.registerEagerFactory(statisticListenerFactory)
            }

            val configHolderFactory = SingleInstanceFactory(
                BeanDefinition<ConfigHolder>(
                    rootKey,
                    ConfigHolder::class,
                    null,
                    { ConfigHolder() },
                    Kind.Singleton,
                    emptyList()
                )
            )
            this.registerFactory(configHolderFactory)
            if (createdAtStart) {
                this.registerEagerFactory(configHolderFactory)
            }

            // Kind.Singleton means CallStatsReporter, CallStatRepository and StatsDumpManager all
            // share one database instance and one underlying file.
            val databaseFactory = SingleInstanceFactory(
                BeanDefinition<StatDatabase>(
                    rootKey,
                    StatDatabase::class,
                    null,
                    createDatabase@{
                        val configHolder: ConfigHolder = b<ConfigHolder>(null, ConfigHolder::class, null)

                        val context: Context = b<Context>(null, Context::class, null)

                        // The first build attempt can fail on a corrupt or unreadable file. Either
                        // failure is logged, the file is deleted, and the build is retried once
                        // below.
                        try {
                            // With the destructive fallback, a version with no migration path
                            // wipes the tables instead of failing at open.
                            return@createDatabase Room.databaseBuilder(
                                context,
                                StatDatabase::class.java,
                                "stats_v2.db"
                            ).fallbackToDestructiveMigration().build()
                        } catch (e: SQLiteException) {
                            LogUtil.e(
                                "StatsDatabaseFactory",
                                "Create failed to create DB, retrying after cleanup",
                                e
                            )

                            // The retry starts from an empty store, so any cached stats in the old
                            // file are lost.
                            context.deleteDatabase("stats_v2.db")
                        } catch (e: IOException) {
                            LogUtil.e(
                                "StatsDatabaseFactory",
                                "Create failed to create DB, retrying after cleanup",
                                e
                            )

                            context.deleteDatabase("stats_v2.db")
                        }

                        // This retry is not guarded. A second failure propagates out of the
                        // factory to whoever first asks for StatDatabase.
                        return@createDatabase Room.databaseBuilder(
                            context,
                            StatDatabase::class.java,
                            "stats_v2.db"
                        ).fallbackToDestructiveMigration().build()
                    },
                    Kind.Singleton,
                    emptyList()
                )
            )
            this.registerFactory(databaseFactory)
            if (createdAtStart) {
                this.registerEagerFactory(databaseFactory)
            }

            val callStatsReporterFactory = SingleInstanceFactory(
                BeanDefinition<CallStatsReporter>(
                    rootKey,
                    CallStatsReporter::class,
                    null,
                    {
                        val database: StatDatabase = b<StatDatabase>(null, StatDatabase::class, null)

                        CallStatsReporter(database)
                    },
                    Kind.Singleton,
                    emptyList()
                )
            )
            this.registerFactory(callStatsReporterFactory)
            if (createdAtStart) {
                this.registerEagerFactory(callStatsReporterFactory)
            }
            // The reporter is also registered as the DcsCallback, sharing the same singleton.
            BeanBinding.bind(org.koin.core.definition.b(this, callStatsReporterFactory), DcsCallback::class)

            val callStatRepositoryFactory = SingleInstanceFactory(
                BeanDefinition<CallStatRepository>(
                    rootKey,
                    CallStatRepository::class,
                    null,
                    {
                        val database: StatDatabase = b<StatDatabase>(null, StatDatabase::class, null)

                        CallStatRepository(database)
                    },
                    Kind.Singleton,
                    emptyList()
                )
            )
            this.registerFactory(callStatRepositoryFactory)
            if (createdAtStart) {
                this.registerEagerFactory(callStatRepositoryFactory)
            }

            val statsDumpManagerFactory = SingleInstanceFactory(
                BeanDefinition<StatsDumpManager>(
                    rootKey,
                    StatsDumpManager::class,
                    null,
                    {
                        val database: StatDatabase = b<StatDatabase>(null, StatDatabase::class, null)

                        // The dump manager receives the shared repository singleton, not a private
                        // copy.
                        val callStatRepository: CallStatRepository = b<CallStatRepository>(null, CallStatRepository::class, null)

                        StatsDumpManager(database, callStatRepository)
                    },
                    Kind.Singleton,
                    emptyList()
                )
            )
            this.registerFactory(statsDumpManagerFactory)
            if (createdAtStart) {
                this.registerEagerFactory(statsDumpManagerFactory)
            }
            // The same dump manager instance also serves as the DumpHandler.
            BeanBinding.bind(org.koin.core.definition.b(this, statsDumpManagerFactory), DumpHandler::class)
        })
    }
}
