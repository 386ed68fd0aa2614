/*
 * Common base for quality tracking events: subclasses supply the SDK version, API name and caller
 * package, and this class builds the shared parameter map and the reporting check.
 */
package track.quality

import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.third.dcs.data.AbsTrackDataFilter

abstract class BaseTrackData: AbsTrackDataFilter(true) {
    private val frameworkVersion = "3.0.50"

    abstract fun getSdkVersion(): String
    abstract fun getApiName(): String
    var errorCode: Int = 0

    /**
     * Short-circuits, so an empty caller package or API name blocks reporting before the parent's
     * check runs.
     */
    override fun isReportable(): Boolean = getCallerPkg().isNotEmpty() && getApiName().isNotEmpty() && super.isReportable()

    override fun getParams(): Map<String, String> {
        val base = mapOf<String, String>(
            "calling_pkg" to getCallerPkg(),
            "api_name" to getApiName(),
            "cost_time" to duration.toString(),
            "error_code" to errorCode.toString(),
            "rensalia_sdk_version" to getSdkVersion(),
            "rensalia_app_version" to AppStatusOwner.getVersionCode().toString(),
            "rensalia_framework_version" to frameworkVersion,
        )
        return base
    }
}
