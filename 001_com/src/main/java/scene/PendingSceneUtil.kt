package scene

/**
 * Helpers for scenes waiting on a deferred action, and for readable durations in logs.
 */
object PendingSceneUtil {

    /**
     * Removes sceneId from the pending list. Returns true when it was pending.
     */
    @JvmStatic
    fun consumePending(sceneId: String, pendingScenes: MutableList<String>?): Boolean {
        return pendingScenes?.remove(sceneId) ?: false
    }

    /**
     * Milliseconds as hours, minutes and seconds, e.g. 3_723_000 gives "1h 2m 3s". A negative
     * value is shown with a leading minus.
     */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        val sign = if (millis < 0) "-" else ""
        val totalSeconds = kotlin.math.abs(millis) / 1000
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return "$sign${hours}h ${minutes}m ${seconds}s"
    }
}
