/*
 * Exposes the current task-schedule config, which may be null.
 */
package com.oplus.aiunit.update

import com.oplus.aiunit.configuration.data.configs.TaskScheduleConfig

interface ITaskScheduleConfigProvider {
    val taskScheduleConfig: TaskScheduleConfig?
}
