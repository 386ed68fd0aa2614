package app.unit.schedule

import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.urt.base.BaseUnit

/**
 * Registered through IUnitManager.registerCallback to hear about task readiness, attachment, state
 * changes and failures.
 */
interface TaskCallback {
    fun isTaskReady(config: OapTaskConfig): Boolean
    fun onUnitAttached(unit: BaseUnit, config: OapTaskConfig)
    fun onTaskStateChanged(config: OapTaskConfig, enable: Boolean)
    fun onTaskFailed(config: OapTaskConfig, errorCode: Int, errorMsg: String?)
}
