/*
 * Value key for a tracked event. Two instances are equal when both group and id match, and the
 * hash is 31 * group hash + id hash, which makes the class usable as a map or set key.
 */
package track.event

internal class TrackEvent(
    val eventGroup: String,
    val eventId: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as TrackEvent

        if (eventGroup != other.eventGroup) return false
        if (eventId != other.eventId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = eventGroup.hashCode()
        result = 31 * result + eventId.hashCode()
        return result
    }

    override fun toString(): String {
        return "TrackEvent(eventGroup=$eventGroup, eventId=$eventId)"
    }
}
