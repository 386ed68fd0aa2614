/*
 * Turns one inference call into a quality event: its constructor values become parameters added to
 * the base map, and the event name is chosen from the cloud flag and the unit type. getUnitId
 * reports the algorithm id.
 */
package track.quality

import com.google.gson.Gson
import com.oplus.rensalia.configuration.data.UnitType

class InferTrackData(
    private val sdkVersion: String,
    private val callPackageName: String,
    private val apiName: String,
    private val algorithmId: Long,
    private val algorithmVersion: Int,
    private val unitType: String,
    private val process: String,
    private val callTime: Long,
    private val costTime: Long,
    private val totalDuration: Long,
    private val cloud: Boolean?
): BaseTrackData() {

    companion object {
        private val gson = Gson()
    }

    override fun getSdkVersion(): String = sdkVersion

    override fun getApiName(): String = apiName

    /**
     * An empty process string blocks reporting before the base checks run.
     */
    override fun isReportable(): Boolean = process.isNotEmpty() && super.isReportable()

    override fun getParams(): Map<String, String> {
        val base = super.getParams()
        val data = mutableMapOf(
            "call_time" to callTime.toString(),
            "algorithm_id" to algorithmId.toString(),
            "start_type" to unitType,
            "algorithm_version" to algorithmVersion.toString(),
            "process" to  process,
            "cost_time" to costTime.toString(),
            "total_duration" to totalDuration.toString(),
            "interrupt_info" to ""
        )
        // In a map plus, later keys win, so cost_time here is costTime and replaces the base map's
        // duration value.
        return base + data
    }

    override fun getEventName(): String {

        // A null cloud counts as not cloud; after that, only a unit type that find maps to
        // DETECTOR gives the detector event, and every other value gives the terminal event.
        return if (cloud == true){
            "ai_system_infer_plugin_cloud"
        }else{
            if (UnitType.find(unitType) == UnitType.DETECTOR) {
                "ai_system_infer_plugin_detector"
            } else {
                "ai_system_infer_plugin_terminal"
            }
        }
    }

    override fun getCategory(): String  =  "quality_index"

    override fun getCallerPkg(): String = callPackageName

    override fun getUnitId(): Long  = algorithmId

}
