/*
 * Turns a task's time in the queue into a quality event: the base parameters plus the enqueue and
 * dequeue times, with cost_time recomputed as their difference. getUnitId returns elapsedTime.
 */
package track.quality

class ScheduleTrackData(
    private val enqueueTime: Long,
    private val dequeueTime: Long,
    private val sdkVersion: String,
    private val callPackageName: String,
    private val apiName: String,
    private val elapsedTime: Long,
    private val unitType: String
    ): BaseTrackData() {

    /**
     * If either time equals -1, reporting is blocked.
     */
    override fun isReportable(): Boolean = enqueueTime != -1L && dequeueTime != -1L && super.isReportable()

    override fun getParams(): Map<String, String> {
        val base = super.getParams()
        // These entries override base keys, so cost_time becomes the queue gap: an enqueue of 1000
        // and a dequeue of 1250 give "250".
        return base + mapOf(
            "enqueue_time" to enqueueTime.toString(),
            "dequeue_time" to dequeueTime.toString(),
            "cost_time" to (dequeueTime - enqueueTime).toString(),
            "algorithm_type" to unitType
        )
    }

    override fun getEventName(): String = "ai_system_task_schedule"

    override fun getCategory(): String  =  "quality_index"

    override fun getSdkVersion(): String = sdkVersion

    override fun getApiName(): String =  apiName

    override fun getUnitId(): Long = elapsedTime

    override fun getCallerPkg(): String = callPackageName
}
