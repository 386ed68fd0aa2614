/*
 * Turns each unit-processing track callback into an hourly cache row keyed by unit id, version,
 * local date and hour. onData stamps the event with the current time and launches the work on the
 * track thread scope. callStatsInner then looks up rows for that key. It inserts a new row when
 * none exists, merges into the row when exactly one exists, and otherwise deletes all matching
 * rows and stores only the new event.
 */
package com.oplus.rensalia.statistical.quality.callStats

import app.callstat.CallStatCacheEntity
import app.dcs.DcsCallback
import callstat.cache.CallStatDao
import com.oplus.rensalia.base.thread.TrackThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.statistical.dbHelper.manager.StatDatabase
import com.oplus.rensalia.third.dcs.data.UnitProcHighTrack
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlinx.coroutines.launch

class CallStatsReporter(database: StatDatabase) : DcsCallback {
    private val repository: CallStatDao = database.statDao()

    companion object {

    }

    override fun onData(data: UnitProcHighTrack) {
        TrackThreadScope.TRACK.launch {

            LogUtil.verbose(
                "CallStatReporter",
                "callStats_UnitProcHigh, ID: ${data.unitId}" +
                        ", duration: ${data.duration}"
            )

            // The time is read when the coroutine runs, not when the callback arrived, and in the
            // device's default zone, so the date and hour bucket follow local wall-clock time.
            val current = ZonedDateTime.now(ZoneId.systemDefault())
            val currentDate = current.toLocalDate()
            val currentHour: Int = current.getHour()

            val id: Int = data.unitId.toInt()
            val version: Int = data.unitVersion.toInt()
            // Each event counts as one occurrence; callStatsInner sums these when more events
            // arrive for the same key.
            val frequency: Long = 1
            val duration: Long = data.duration

            val input = CallStatCacheEntity(
                id,
                version,
                currentDate,
                currentHour,
                frequency,
                duration
            )
            callStatsInner(input)

        }
    }

    private suspend fun callStatsInner(entry: CallStatCacheEntity): Unit =
        repository.queryEntries(entry.id, entry.version, entry.date, entry.hour) // repository method call
            .let { existingDataList ->
                when (existingDataList.size) {
                    // No row exists yet for this id, version, date and hour.
                    0 -> {
                        // No cached entry for this key yet, store the input as it is
                        val addInput = entry
                        repository.insertEntry(addInput)
                    }

                    1 -> {
                        // Example: a stored row with frequency 3 and duration 500 plus a new
                        // duration of 120 gives frequency 4 and duration 620, keeping the stored
                        // key fields.
                        val addInput = existingDataList.first().let { existing ->
                            CallStatCacheEntity(
                                existing.id,
                                existing.version,
                                existing.date,
                                existing.hour,
                                existing.frequency + 1,
                                existing.duration + entry.duration
                            )
                        }
                        // The merged row is written with the same insertEntry call used for a new
                        // row.
                        repository.insertEntry(addInput)
                    }

                    else -> {
                        // erroneous data of db, cleaning and reinitiation of data
                        handleAbnormalCase(entry)
                    }
                }
            }

    /**
     * Earlier counts for this key are discarded, so the hour restarts at frequency 1 with only the
     * current event's duration.
     */
    private suspend fun handleAbnormalCase(entry: CallStatCacheEntity) {
        LogUtil.debug("CallStatReporter", "abnormalCase, invalid data, cleanse")
        repository.deleteMatching(entry.id, entry.version, entry.date, entry.hour)
        repository.insertEntry(entry)
    }
}
