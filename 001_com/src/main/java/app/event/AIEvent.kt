/*
 * Base event that carries an id, a Bundle payload and a publisher name, and is stamped with the
 * wall-clock time when it is built.
 */
package app.event

import android.os.Bundle
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.dratelin.data.EventId
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

open class AIEvent(val eventId: EventId) {

    var bundle: Bundle = Bundle()

    var publisher: String = ""

    val timestamp: Long = System.currentTimeMillis()


    override fun toString(): String {
        // Converts the epoch-millisecond timestamp to the device's default time zone before
        // formatting it.
        val dateTime = LocalDateTime.ofInstant(
            Instant.ofEpochMilli(timestamp),
            ZoneId.systemDefault()
        )

        return "AIEvent(eventId=$eventId, message=$bundle, publisher='$publisher', timestamp=${dateTime.format(ParseUtil.dateTimeFormatter)})"
    }

    companion object
}
