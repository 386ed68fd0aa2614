/*
 * Declares the Room access contract for the call_stat_cache table: an insert, three kinds of
 * delete, row lookups, a date-range probe and per-day summaries. Dates are passed as LocalDate and
 * stored as ISO text by DateConverter. Because yyyy-MM-dd strings sort in calendar order, the
 * SQL's <, BETWEEN, MIN and MAX on date follow calendar order. Most filters take nullable
 * arguments where null skips that condition, which is why each such placeholder appears twice in
 * the SQL.
 */
package callstat.cache

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.callstat.CallStatCacheEntity
import com.oplus.rensalia.statistical.quality.callStats.DailyAggregate
import java.time.LocalDate

@Dao
interface CallStatDao {
    // ============= INSERT OPERATIONS =============
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEntry(entry: CallStatCacheEntity)

    // ============= DELETE OPERATIONS =============

    @Query("DELETE FROM call_stat_cache WHERE date < :cutoffDate")
    suspend fun deleteBefore(cutoffDate: LocalDate)

    /**
     * id is the only required filter; each null argument matches every value of its column.
     * Example: deleteMatching(5, hour = 3) removes every row with id 5 and hour 3, whatever its
     * version or date.
     */
    @Query("""
        DELETE FROM call_stat_cache 
        WHERE id = :id 
        AND (version = :version OR :version IS NULL)
        AND (date = :date OR :date IS NULL)
        AND (hour = :hour OR :hour IS NULL)
    """)
    suspend fun deleteMatching(
        id: Int, 
        version: Int? = null, 
        date: LocalDate? = null,
        hour: Int? = null
    )

    // ============= QUERY OPERATIONS =============
    
    @Query("SELECT * FROM call_stat_cache WHERE (:id IS NULL OR id = :id) AND (:version IS NULL OR version = :version) AND (:date IS NULL OR date = :date) AND (:hour IS NULL OR hour = :hour)")
    suspend fun queryEntries(
        id: Int? = null,
        version: Int? = null,
        date: LocalDate? = null,
        hour: Int? = null
    ): List<CallStatCacheEntity>
    
    /**
     * Reads the whole table into memory with no filter or ordering.
     */
    @Query("SELECT * FROM call_stat_cache")
    suspend fun loadAllEntries(): List<CallStatCacheEntity>

    /**
     * Unlike the other reads, this one is not suspend and blocks the calling thread. BETWEEN
     * includes both end dates, and a start after the end matches no rows.
     */
    @Query("SELECT * FROM call_stat_cache WHERE date BETWEEN :startDate AND :endDate")
    fun loadEntriesBetween(startDate: LocalDate, endDate: LocalDate): ArrayList<CallStatCacheEntity>
    
    /**
     * With no GROUP BY this always yields one row, so an empty table gives DateRange(null, null)
     * rather than a null result.
     */
    @Query("SELECT MIN(date) as minDate, MAX(date) as maxDate  FROM call_stat_cache")
    suspend fun loadDateRange(): DateRange?

    data class DateRange(
        val minDate: LocalDate?,
        val maxDate: LocalDate?
    )

    // Removes rows whose date is NULL or empty
    @Query("""
    DELETE FROM call_stat_cache 
    WHERE 
        (date IS NULL OR date = '')  -- Target NULL or empty date
        AND (id = :id OR :id IS NULL)
        AND (version = :version OR :version IS NULL)
        AND (hour = :hour OR :hour IS NULL)
        AND (frequency = :frequency OR :frequency IS NULL)
        AND (duration = :duration OR :duration IS NULL)
    """)
    /**
     * The date test is fixed, so the arguments only narrow which bad-date rows go. With all
     * defaults, every row whose date is NULL or empty is removed.
     */
    suspend fun deleteInvalid(
        id: Int? = null,
        version: Int? = null,
        hour: Int? = null,
        frequency: Int? = null,
        duration: Long? = null
    )

    // ========== CALL STATS SUMMARY QUERY ===============
    @Query("""
        SELECT id, version, date, 
               SUM(frequency) AS totalFrequency,
               SUM(duration) AS totalDuration
        FROM call_stat_cache
        WHERE date BETWEEN :startDate AND :endDate
        GROUP BY id, version, date
        ORDER BY date ASC
        """)
    /**
     * Sums the hourly rows of each id, version and day. Example: hours 8 and 9 with frequencies 3
     * and 2 and durations 60 and 40 become one aggregate with totals 5 and 100.
     */
    suspend fun loadSummariesBetween(
        startDate: LocalDate,
        endDate: LocalDate
    ): List<DailyAggregate>

    @Query("""
        SELECT id, version, date, 
               SUM(frequency) AS totalFrequency,
               SUM(duration) AS totalDuration
        FROM call_stat_cache
        GROUP BY id, version, date
        ORDER BY date ASC
        """)
    /**
     * Same grouping and summing as loadSummariesBetween but over every date, ordered by date only,
     * so rows sharing a date come in no set id or version order.
     */
    suspend fun loadSummaries(): List<DailyAggregate>
}
