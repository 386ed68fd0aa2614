/*
 * Reads daily call statistics through the stat database's DAO and derives summaries for each id
 * and version pair. It computes sums over the last 3, 7 and 14 days, and the peak day for
 * frequency and duration within a recent window. Both public methods group records by that pair
 * and handle each group on its own, with windows that include the reference date.
 */
package com.oplus.rensalia.statistical.quality.callStats

import callstat.cache.CallStatDao
import com.oplus.rensalia.statistical.dbHelper.manager.StatDatabase
import java.time.LocalDate

class CallStatRepository(
    database: StatDatabase
) {
    val dao: CallStatDao = database.statDao()

    suspend fun calculateMovingAverages(
        referenceDate: LocalDate
    ): List<MovingAverageResult> {
        // Every summary is loaded, not just the last 14 days, so a pair with only older records
        // still yields a result with all sums zero.
        val allRecords = dao.loadSummaries()
        val groupedRecords = allRecords.groupBy { it.id to it.version }
        return groupedRecords.map { (key, records) ->
            val (id, version) = key
            // find takes the first record with a matching date, so if two rows share a date only
            // one is counted.
            val sortedRecords = records.sortedWith(DateOrderComparator())
            val (days3Freq, days3Duration) = calculateWindowSums(referenceDate, sortedRecords, id, version, 3)
            val (days7Freq, days7Duration) = calculateWindowSums(referenceDate, sortedRecords, id, version, 7)
            val (days14Freq, days14Duration) = calculateWindowSums(referenceDate, sortedRecords, id, version, 14)
            // The ma fields receive plain sums: frequencies 2, 0 and 4 over the last three days
            // give ma3Frequency 6.
            MovingAverageResult(
                id = id,
                version = version,
                ma3Frequency = days3Freq,
                ma3Duration = days3Duration,
                ma7Frequency = days7Freq,
                ma7Duration = days7Duration,
                ma14Frequency = days14Freq,
                ma14Duration = days14Duration
            )
        }
    }

    /**
     * Sums frequency and duration over the [days] days ending at [referenceDate],
     * counting days without a record as zero.
     */
    private fun calculateWindowSums(
        referenceDate: LocalDate,
        sortedRecords: List<DailyAggregate>,
        id: Int,
        version: Int,
        days: Int
    ): Pair<Long, Long> {
        // For days 3 and reference day D, the window is D-2, D-1 and D.
        val startDate = referenceDate.minusDays((days - 1).toLong())
        val dates = (0 until days).map { index -> startDate.plusDays(index.toLong()) }
        // Fill empty days with zero values
        val fullWindow = dates.map { date ->
            sortedRecords.find { it.date == date } ?: DailyAggregate(id, version, date, 0L, 0L)
        }

        val freqSum = fullWindow.map { it.totalFrequency }.sum()
        val durationSum = fullWindow.map { it.totalDuration }.sum()

        return freqSum to durationSum
    }

    /**
     * Find the maximum values within the most recent n days
     */
    suspend fun getDailyAggregatedMaxStats(
        days: Int,
        referenceDate: LocalDate
    ): List<DailyCallStatMax> {
        // The start is inclusive in the same way, so days 7 covers the reference day and the six
        // before it.
        val startDate = referenceDate.minusDays((days - 1).toLong())
        val rawRecords = dao.loadSummariesBetween(startDate, referenceDate)
        val groupedData = rawRecords.groupBy { it.id to it.version }
        return groupedData.mapNotNull { (key, group) ->
            // frequency max
            val maxFreqRecord = group.maxByOrNull { it.totalFrequency }

            // duration max
            val maxDurRecord = group.maxByOrNull { it.totalDuration }
            if (maxFreqRecord == null || maxDurRecord == null) {
                return@mapNotNull null
            }
            DailyCallStatMax(
                id = key.first,
                version = key.second,
                window = days,
                maxFreqDate = maxFreqRecord.date,
                maxFrequency = maxFreqRecord.totalFrequency,

                maxDurDate = maxDurRecord.date,
                maxDuration = maxDurRecord.totalDuration
            )
        }
    }
}
