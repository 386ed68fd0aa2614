/*
 * Declares operations for tracking OapInfo tasks, each with a Boolean state: updating by name or
 * by task, checking and listing names, and visiting tasks forward or in reverse.
 */
package com.oplus.aiunit.schedule

import com.oplus.aiunit.schedule.data.OapInfo

/**
 * 维护任务及其状态
 */
interface TaskStateStore {
    fun updateState(name: String, state: Boolean)

    fun updateTask(taskInfo: OapInfo, state: Boolean)

    fun forEachTask(action: (taskInfo: OapInfo, state: Boolean) -> Unit): Boolean

    fun getTaskNames(): List<String>

    fun containsTask(name: String): Boolean

    fun forEachTaskReverse(action: (taskInfo: OapInfo, state: Boolean) -> Unit): Boolean
    fun getTasks(): Set<OapInfo>
}
