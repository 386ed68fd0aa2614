/*
 * Keeps the update dependencies in one base class and turns update retries into jobs. Each field
 * is read once from UpdateHelperDependencies when the object is built. scheduleIfAutoUpdateFail
 * turns a delay in minutes into milliseconds and calls scheduleUpdate. scheduleUpdate passes every
 * argument unchanged to monitorManager.scheduleJob.
 */
package com.oplus.aiunit.update.mdp

import android.app.job.JobInfo
import android.content.Context
import com.oplus.rensalia.configuration.data.local.LocalUnitStore
import com.oplus.rensalia.configuration.data.remote.UpdateUnitStore
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.update.UpdateHelperDependencies
import download.UnitScheduler
import dratelin.event.UpdateEvent

/**
 * @Description 提供一个抽象类统一属性
 */
abstract class AbstractUpdateHelper(dependencies: UpdateHelperDependencies) : IUpdateHelper {
    val context: Context = dependencies.context
    val unitRouter: UnitRouter = dependencies.unitRouter
    val updateStore: UpdateUnitStore = dependencies.updateStore
    val localStore: LocalUnitStore = dependencies.localStore
    val eventList: List<UpdateEvent> = dependencies.eventList
    val downloadManager: UnitScheduler =
        dependencies.downloadManager
    val monitorManager: EventScheduler = dependencies.monitorManager

    /**
     * 调用更新能力失败后，设置delay分钟（默认5分钟）后的定时任务，触发更新
     */
    fun scheduleIfAutoUpdateFail(delay: Int? = 5) {
        // A null, zero or negative delay falls back to 5 minutes. For example, delay 0 becomes 5,
        // which is 300000 ms.
        val scheduleTime = if (delay != null && delay > 0) delay else 5
        scheduleUpdate(
            jobId = 1006,
            delay = scheduleTime * 60 * 1000L,
            replace = false,
            jobCustomCondition = null
        )
    }

    /**
     * jobCustomCondition is a JobInfo.Builder extension lambda. NeedWifiJobCondition has the same
     * function type, so it can be passed here.
     */
    fun scheduleUpdate(
        jobId: Int,
        delay: Long,
        replace: Boolean = false,
        jobCustomCondition: (JobInfo.Builder.() -> Unit)? = null
    ) {
        monitorManager.scheduleJob(
            jobId = jobId,
            delayMs = delay,
            replace = replace,
            configBuilder = jobCustomCondition
        )
    }

}
