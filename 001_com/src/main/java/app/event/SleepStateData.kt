package app.event

/**
 * @param state sleep state
 */
data class SleepStateData(
    val state: Long,
)
