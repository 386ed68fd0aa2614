/*
 * Answers dump requests by printing device and build details, the last remote config update time
 * and the cached date range, then one or more CSV reports of per-unit call statistics chosen by
 * the first argument. Every report reads rows from the repository or its DAO, looks up each unit's
 * name through the config manager, joins fields with commas in a StringBuilder and prints the
 * result. The hourly and daily reports repeat their work for each window in WINDOW_DAYS and end
 * the range at yesterday. A separate entry point deletes records older than 14 days on a
 * background scope.
 */
package com.oplus.rensalia.statistical.quality

import callstat.cache.CallStatDao
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.thread.AIDispatchers
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.IndentingPrintWriter
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.configuration.IUnitConfigManager
import com.oplus.rensalia.statistical.dbHelper.manager.StatDatabase
import com.oplus.rensalia.statistical.quality.callStats.CallStatRepository
import com.oplus.rensalia.statistical.quality.callStats.DailyCallStatMax
import com.oplus.rensalia.statistical.quality.callStats.HourlyCallStatMax
import com.oplus.os.OplusBuild
import app.report.DumpHandler
import dump.registry.DumpTag
import java.io.PrintWriter
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The DAO is taken from the database once at construction, while the repository brings its own
 * DAO, which the cache and hourly reports use directly.
 */
class StatsDumpManager(database: StatDatabase, repo: CallStatRepository) : DumpHandler, KoinComponent {
    private val callStatRepository = repo
    private val statDao: CallStatDao = database.statDao()
    /**
     * Koin resolves the config manager only on the first read of value, which happens in dumpInfo
     * and in every report's row loop.
     */
    private val configManager: Lazy<IUnitConfigManager> = inject<IUnitConfigManager>()

    /**
     * @param dumpTags dump tag
     * @param writer IndentingPrintWriter
     * @param args The arguments specify the types of information to be printed.
     * The accepted types are:
     * - "all": prints all available information. (this is default)
     * - "cache": prints the cache data in storage.
     * - "csv_ma": prints the moving averages.
     * - "csv_hourly_max": prints the hourly maximums.
     * - "csv_daily_max": prints the daily maximums.
     *
     * @return void
     */
    @Suppress("TooGenericExceptionCaught")
    override fun dumpInfo(dumpTags: DumpTag, writer: PrintWriter, args: Array<String>) {
        val tag = "StatsDumpManager"
        val fun_ = "dump"
        LogUtil.debug(tag, "dumpInfo, dumpTags:$dumpTags args:${args.toList()}")
        // The writer must be an IndentingPrintWriter; any other type throws here, before the try
        // block, so the failure reaches the caller instead of being logged.
        val pw = writer as IndentingPrintWriter
        // The calling thread blocks until every report is written, because the repository calls
        // suspend and the dump must finish before this method returns.
        runBlocking(AIDispatchers.Default) {
            try {
                pw.println("=== Dump Metrics  ===\n")

                pw.println("Basic Information:")
                pw.println("----------------------------")
                val model = SystemPropertiesCompat.get("ro.product.name", "")
                val otaVersion = SystemPropertiesCompat.get("ro.build.version.ota", "")
                val oplusColorOSVERSION = OplusBuild.getOplusOSVERSION()
                pw.println("Model: $model")
                pw.println("OTA Version: $otaVersion")
                pw.println("Color OS Version: $oplusColorOSVERSION")

                // The stored time is handed to Date as epoch milliseconds and formatted in the
                // device's default time zone with English month and day rules.
                val lastUpdateTime = configManager.value.getConfigLastUpdateTime()
                val formattedTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                    .format(Date(lastUpdateTime))
                pw.println("Last RensaLia Config Updated Time From Remote: $formattedTime")
                // If the DAO returns null, the non-null assertion throws, the catch below logs it,
                // and no report section is printed.
                val (minDate, maxDate) = statDao.loadDateRange()!!
                pw.println("Cache In Database Range From $minDate to $maxDate")
                pw.println("----------------------------")
                pw.println()

                pw.increaseIndent()
                // With no arguments the output matches "all", and the early return leaves the
                // runBlocking block without reaching the decreaseIndent below.
                if (args.isNullOrEmpty()) {
                    dumpAllMetrics(pw)
                    return@runBlocking
                }
                // Only the first argument is read; an unknown value logs a warning, so the output
                // holds just the basic information block.
                when (args[0]) {
                    "all" -> dumpAllMetrics(pw)
                    "csv_ma" -> dumpMaCsv(pw)
                    "csv_hourly_max" -> dumpHourlyMaxCsv(pw)
                    "csv_daily_max" -> dumpDailyCsv(pw)
                    "cache" -> dumpCacheCsv(pw)
                    else -> LogUtil.warn(tag, "$fun_, wrong dumpTag, abort")
                }
                pw.decreaseIndent()
            } catch (e: Throwable) {
                LogUtil.error(tag, "$fun_, fail, $e")
            }
        }
    }

    /**
     * Cleanses old records from the database in the background.
     */
    override fun cleanseRecord() {
        val tag = "StatsDumpManager"
        val fun_ = "cleanseRecord"
        // The call returns at once; the deletion runs later on the shared default scope, and no
        // caller waits for it.
        DefaultThreadScope.DEFAULT.launch {
            val cleansePeriod = 14L
            val currentDate = LocalDate.now()
            // With today as day D, the expiry date is D-14, and that date is passed to
            // deleteBefore.
            val expireDate = currentDate.minusDays(cleansePeriod)
            LogUtil.info(tag, "$fun_, cleanse data before $expireDate")
            statDao.deleteBefore(expireDate)
            statDao.deleteInvalid(null, null, null, null, null)
        }
    }

    /**
     * Reports print in the order moving average, hourly maximum, daily maximum; the raw cache is
     * never part of "all".
     */
    private suspend fun dumpAllMetrics(pw: IndentingPrintWriter) {
        dumpMaCsv(pw)
        pw.println()
        dumpHourlyMaxCsv(pw)
        pw.println()
        dumpDailyCsv(pw)
        pw.println()
    }

    private suspend fun dumpCacheCsv(pw: IndentingPrintWriter) {
        // Raw rows are printed only when LogUtil is in dev mode; otherwise one notice line is
        // written.
        if (!LogUtil.devMode) {
            pw.println("Abort, please switch on logkit first.")
            return
        }
        // Each entry becomes one CSV row keyed by id, version, date and hour, and the whole table
        // is loaded into memory at once.
        val data = callStatRepository.dao.loadAllEntries()
        pw.println(
            "Dump Call Stats Cache \n\n" +
            "Header: \n" +
            "Frequency: The number of times a model is called during a specific [date hour]\n" +
            "Duration: The total time (in milliseconds) the model spent running " +
               "during a specific [date hour]")
        val sb = StringBuilder()
        val columns = listOf("ID", "Version", "Name", "Date", "Hour", "Frequency",
            "Duration(ms)")
        sb.append(columns.joinToString(","))
        data.forEach {
            val unitConfig = configManager.value.queryUnitConfigById(it.id)
            // When a unit id has no config, unitName is null, and joinToString writes the text
            // "null" in the Name column.
            val unitName = unitConfig?.unitName
            val row = listOf(it.id, it.version, unitName, it.date, it.hour, it.frequency,
                it.duration)
            sb.append("\n").append(row.joinToString(","))
        }
        pw.println(sb.toString())

    }

    /**
     * The window maxima come from the repository here, while the hourly report computes its maxima
     * in memory from raw entries.
     */
    private suspend fun dumpDailyCsv(pw: IndentingPrintWriter) {
        pw.println("Daily Max Information (CSV Format):")
        val currentDate = LocalDate.now()
        // Every report ends at yesterday, so today's entries are left out of all windows.
        val lastRecordDate = currentDate.minusDays(1)
        val data = mutableListOf<DailyCallStatMax>()

        // calculate maximum for all windows
        WINDOW_DAYS.forEach { window ->
            val windowData = callStatRepository.getDailyAggregatedMaxStats(
                window, lastRecordDate)
            data.addAll(windowData)
        }
        if (data.isEmpty()) {
            pw.println("No record between date: $lastRecordDate and 14 " +
                "days before")
        } else {
            pw.println(
                "Header: \n" +
                "Window: The period in days, e.g. window = 3 means " +
                "3-day moving average/ maximum value among 3 days. \n" +
                "MaxFrequency: The maximum number of times a model is called during a specific " +
                    "[MaxFrequencyDate]\n" +
                "MaxDuration: The maximum total time (in milliseconds) the model spent running " +
                    "during a specific [MaxDurDate]")
            pw.println()
            val sb = StringBuilder()
            val columns = listOf("ID", "Version", "Name", "Window", "MaxFrequency",
                "MaxFrequencyDate", "MaxDuration", "MaxDurDate")
            sb.append(columns.joinToString(","))
            data.forEach {
                val unitConfig = configManager.value.queryUnitConfigById(it.id)
                val unitName = unitConfig?.unitName
                val row = listOf(it.id, it.version, unitName, it.window, it.maxFrequency,
                    it.maxFreqDate, it.maxDuration, it.maxDurDate)
                sb.append("\n").append(row.joinToString(","))
            }
            pw.println(sb.toString())
        }
    }

    /**
     * Not a suspend function: it reads the DAO directly and does the grouping and maximum search
     * itself.
     */
    private fun dumpHourlyMaxCsv(pw: IndentingPrintWriter) {
        pw.println("Hourly Max Information (CSV Format):")
        val currentDate = LocalDate.now()
        val lastRecordDate = currentDate.minusDays(1)
        val data = mutableListOf<HourlyCallStatMax>()

        // calculate maximum for all windows
        WINDOW_DAYS.forEach { window ->
            val startingDate = lastRecordDate.minusDays((window - 1).toLong())
            val cacheEntries = callStatRepository.dao.loadEntriesBetween(startingDate, lastRecordDate)
            // Rows are grouped by id and version together, so two versions of one unit get
            // separate maximum rows.
            val groupedResults = cacheEntries.groupBy { Pair(it.id, it.version) }
            val windowData = mutableListOf<HourlyCallStatMax>()
            groupedResults.forEach { (itemId, cacheEntries) ->
                val maxFrequencyEntry = cacheEntries.maxByOrNull { it.frequency }
                val maxDurationEntry = cacheEntries.maxByOrNull { it.duration }
                // Both entries may be different rows, which lets the frequency peak and the
                // duration peak come from different hours or dates.
                if (maxFrequencyEntry != null && maxDurationEntry != null) {
                    val result = HourlyCallStatMax(
                        itemId.first, itemId.second, window,
                        maxFrequencyEntry.date, maxFrequencyEntry.hour, maxFrequencyEntry
                            .frequency,
                        maxDurationEntry.date, maxDurationEntry.hour, maxDurationEntry.duration)
                    windowData.add(result)
                }
            }
            data.addAll(windowData)
        }
        if (data.isEmpty()) {
            // The message names 14 days because that is the largest window, although an empty
            // result means no window found rows.
            pw.println("No record between date: $lastRecordDate and 14 " +
                "days before")
        } else {
            pw.println(
                "Header: \n" +
                "Window: The period in days, e.g. window = 3 means " +
                "3-day moving average/ maximum value among 3 days. \n" +
                "MaxFrequency: The maximum number of times a model is called during a " +
                    "specific [MaxFrequencyDate MaxFrequencyHour]\n" +
                "MaxDuration: The maximum total time (in milliseconds) the model spent running " +
                    "during a specific [MaxDurDate MaxDurHour]")
            pw.println()

            val sb = StringBuilder()
            val columns = listOf("ID", "Version", "Name", "Window", "MaxFrequency",
                "MaxFrequencyDate", "MaxFrequencyHour", "MaxDuration(ms)",
                "MaxDurDate", "MaxDurHour")
            sb.append(columns.joinToString(","))
            data.forEach {
                val unitConfig = configManager.value.queryUnitConfigById(it.id)
                val unitName = unitConfig?.unitName
                val row = listOf(it.id, it.version, unitName, it.window, it.maxFrequency,
                    it.maxFreqDate, it.maxFreqHour, it.maxDuration, it.maxDurDate, it.maxDurHour)
                sb.append("\n").append(row.joinToString(","))
            }
            pw.println(sb.toString())
        }
    }

    private suspend fun dumpMaCsv(pw: IndentingPrintWriter) {
        pw.println("Moving Average Information (CSV Format):")
        val currentDate = LocalDate.now()
        val lastRecordDate = currentDate.minusDays(1)
        // The repository computes all three averages in one call for yesterday's end date,
        // returning one row per unit and version.
        val data = callStatRepository.calculateMovingAverages(lastRecordDate)
        if (data.isEmpty()) {
            pw.println("No record between date: $lastRecordDate and 14 " +
                "days before")
        } else {
            pw.println(
                "Header: \n" +
                "MA3_Frequency: The moving average of the times a model is called " +
                    "during the last [3] days.\n" +
                "MA3_Duration: The moving average of total time (in milliseconds) the " +
                    "model spent running during the last [3] days.")
            pw.println()
            val sb = StringBuilder()
            val columns = listOf("ID", "Version", "Name", "MA3_Frequency", "MA3_Duration",
                "MA7_Frequency", "MA7_Duration", "MA14_Frequency", "MA14_Duration")

            // Append the header row
            sb.append(columns.joinToString(","))

            data.forEach {
                val unitConfig = configManager.value.queryUnitConfigById(it.id)
                val unitName = unitConfig?.unitName
                // A missing average is written as an empty field instead of "null", which keeps
                // all nine columns aligned for CSV readers.
                val row = listOf(it.id, it.version, unitName,
                    it.ma3Frequency?.toString() ?: "",
                    it.ma3Duration?.toString() ?: "",
                    it.ma7Frequency?.toString() ?: "",
                    it.ma7Duration?.toString() ?: "",
                    it.ma14Frequency?.toString() ?: "",
                    it.ma14Duration?.toString() ?: "")
                sb.append("\n").append(row.joinToString(","))
            }
            pw.println(sb.toString())
        }
    }

    companion object {
        /**
         * Only the hourly and daily maximum reports iterate this list; the moving average columns
         * name 3, 7 and 14 in their own text, so changing the list does not change that report.
         */
        val WINDOW_DAYS = listOf(3, 7, 14)
    }
}
