/*
 * Registers this feature's Koin singletons and reports BuildMode.RELEASE and ProcessType.ALL to
 * the KoinModule host. The definitions cover a statistics listener, a config holder, a Room
 * database, a call-stat reporter and repository, and a dump manager. Koin creates each single on
 * its first request, and the reporter, repository and dump manager all share the one StatDatabase
 * instance. The reporter and dump manager are also bound to DcsCallback and DumpHandler, so
 * lookups by those interfaces return the same objects. If the first database build throws an
 * SQLite or I/O error, the file is deleted and the build runs once more.
 */
package com.oplus.rensalia.statistical.module

import android.content.Context
import android.database.sqlite.SQLiteException
import androidx.room.Room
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
import org.koin.core.Koin
import org.koin.core.component.KoinComponent
import app.report.DumpHandler
import app.report.StatisticListener
import java.io.IOException
import org.koin.dsl.bind
import org.koin.core.module.Module

class StatisticalKoinModule : KoinModule, KoinComponent {
    /**
     * Names the KoinComponent default explicitly, so resolution goes through the global Koin
     * context that KoinComponent uses.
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

    override fun collectModules(): List<Module> {
        return listOf(SdkUtils.createKoinModule {
            // Every definition below is a singleton in the root scope
            // Also exposes the same singleton under AppModule, so lookups by that interface get
            // this instance rather than a new one.
            single<StatisticalApplicationModule> { StatisticalApplicationModule() } bind AppModule::class

            // Any lookup of StatisticListener returns this one AISystemReporter instance.
            single<StatisticListener> { AISystemReporter() }

            single<ConfigHolder> { ConfigHolder() }

            // The label lets the try block return the built database early, so reaching the code
            // after the catches means the first attempt threw.
            single<StatDatabase> createDatabase@{
                        val configHolder: ConfigHolder = get<ConfigHolder>()

                        val context: Context = get<Context>()

                        // Only SQLiteException and IOException lead to cleanup and a retry; any
                        // other exception leaves the factory and no singleton is created.
                        try {
                            // fallbackToDestructiveMigration makes Room drop and recreate the
                            // tables when no migration path exists, instead of failing on open.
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

                            // Deleting the file lets the second build start from an empty
                            // database, so any stored call stats are lost.
                            context.deleteDatabase("stats_v2.db")
                        } catch (e: IOException) {
                            LogUtil.e(
                                "StatsDatabaseFactory",
                                "Create failed to create DB, retrying after cleanup",
                                e
                            )

                            context.deleteDatabase("stats_v2.db")
                        }

                        // This retry has no guard, so a second failure reaches whichever caller
                        // first requested StatDatabase.
                        return@createDatabase Room.databaseBuilder(
                            context,
                            StatDatabase::class.java,
                            "stats_v2.db"
                        ).fallbackToDestructiveMigration().build()
            }

            // The DcsCallback binding makes lookups by that interface return this same reporter
            // instead of creating a second one.
            single<CallStatsReporter> {
                val database: StatDatabase = get<StatDatabase>()

                CallStatsReporter(database)
            } bind DcsCallback::class

            single<CallStatRepository> {
                val database: StatDatabase = get<StatDatabase>()

                CallStatRepository(database)
            }

            single<StatsDumpManager> {
                val database: StatDatabase = get<StatDatabase>()

                // Takes the shared repository singleton, so the dump manager and the repository
                // work on the same database.
                val callStatRepository: CallStatRepository = get<CallStatRepository>()

                StatsDumpManager(database, callStatRepository)
            } bind DumpHandler::class
        })
    }
}
