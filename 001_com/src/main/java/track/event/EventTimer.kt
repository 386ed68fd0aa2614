/*
 * Timer that stores only an end time, with the start fixed at 0. Equality compares endTime alone,
 * and the hash is 31 * 0 + endTime.hashCode(), so endTime 5 gives 5.
 */
package track.event

internal class EventTimer {
    var endTime: Long = 0L

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EventTimer) return false

        if (endTime != other.endTime) return false

        return true
    }

    override fun hashCode(): Int {
        // the start time is always 0
        var result = 0L.hashCode()
        result = 31 * result + endTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "EventTimer(startTime=0, endTime=$endTime)"
    }
}
