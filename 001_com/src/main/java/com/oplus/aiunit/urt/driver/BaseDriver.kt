package com.oplus.aiunit.urt.driver

import app.unit.schedule.TaskCallback
import com.oplus.aiunit.schedule.data.OapTaskConfig

/**
 * Base of the unit drivers: holds the task callback that UnitManager wires in and asks it whether
 * a unit of a task may be dropped.
 *
 * @param concurrency how many tasks the driver runs at once
 */
abstract class BaseDriver(val concurrency: Int) {

    /**
     * Told about attached units, state changes and failures; null until UnitManager is set up.
     */
    @Volatile
    var taskCallback: TaskCallback? = null

    abstract fun getName(): String

    /**
     * A unit may be dropped once the callback finds its task ready; without a callback nothing
     * holds it.
     */
    fun canDestroy(taskConfig: OapTaskConfig): Boolean {
        return taskCallback?.isTaskReady(taskConfig) ?: true
    }
}
