package com.oplus.aiunit.urt.base

import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.unit.data.IRensaLia

/**
 * Interface for unit task handling.
 */
interface UnitTaskHandler {
    /**
     * Request to create a unit base on task config.
     * @param taskConfig unit request of task.
     * @return pair of created unit and error code.
     */
    @Throws(InterruptedException::class)
    fun createUnit(taskConfig: OapTaskConfig): Pair<IRensaLia?, ErrorCode>

    /**
     * Submit unit task to driver.
     * @param taskConfig unit request of task.
     */
    fun submitTask(taskConfig: OapTaskConfig)
}
