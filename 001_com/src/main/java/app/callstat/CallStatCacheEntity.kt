/*
 * Room entity for the call_stat_cache table: one row per id, version, date and hour, holding a
 * frequency and a duration, with the LocalDate stored through DateConverter.
 */
package app.callstat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.TypeConverters
import callstat.cache.DateConverter
import java.time.LocalDate

@Entity(primaryKeys = ["id", "version", "date", "hour"], tableName = "call_stat_cache")
@TypeConverters(DateConverter::class)
data class CallStatCacheEntity(
    val id: Int,
    val version: Int,
    @ColumnInfo(name = "date")
    val date: LocalDate,
    val hour: Int,
    val frequency: Long,
    val duration: Long
)
