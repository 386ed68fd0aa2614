package com.oplus.aiunit.schedule

import com.oplus.aiunit.schedule.data.OapTaskInfo

/**
 * 任务调度接口
 */
interface TaskScheduler {
    /**
     * 开启执行流程
     */
    fun startProcessForTask(taskInfo: OapTaskInfo): Int
    /**
     * 调度任务，返回错误码
     */
    fun scheduleTask(taskInfo: OapTaskInfo): Int
}
