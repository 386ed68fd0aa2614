package callstat.cache

import androidx.room.TypeConverter
import java.time.LocalDate

/**
 * Both directions must use the same ISO text so stored dates round-trip.
 */
internal class DateConverter {

    // String → LocalDate
    @TypeConverter
    fun parseDate(value: String): LocalDate {
        return LocalDate.parse(value) // Assumes ISO-format "yyyy-MM-dd"
    }

    // LocalDate → String
    @TypeConverter
    fun toDbString(date: LocalDate): String {
        return date.toString() // ISO-format is used automatically
    }

}
