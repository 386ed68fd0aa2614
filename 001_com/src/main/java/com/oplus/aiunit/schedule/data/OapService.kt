package com.oplus.aiunit.schedule.data

import android.os.Bundle

interface OapService {
    /**
     * 返回oap server 的包名+类名
     */
    fun getServiceClassName(): String

    /**
     * 返回oap 服务是否存活
     * @param taskInfo 任务配置
     */
    fun isOapAlive(taskInfo: OapTaskInfo): Boolean

    /**
     * 暂停调用oap服务
     * @param oapName oap 名称
     * @param suspendLeftTimeMS 暂停时间/ms
     */
    fun suspendOap(oapName: String, suspendLeftTimeMS: Int)

    /**
      * 执行任务
      * @param taskInfo 任务配置
      */
    fun executeTask(taskInfo: OapTaskInfo): Int

    /**
     * 任务执行状态回调
     * @param taskInfo 任务配置信息
     * @param state 状态码
     * @param errorStr 错误信息
     * @param code 错误码
     * @param extras 其他数据
     */
    fun updateTaskState(taskInfo: OapTaskInfo, state: Int, errorStr: String, code: Int, extras: Bundle)
}
