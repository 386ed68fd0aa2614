/*
 * Defines the update service contract and hands out one shared instance. The first call to
 * getInstance creates the implementation by class name through ReflectUtil. Later calls return
 * that same object.
 */
package com.oplus.rensalia.base.update

import android.content.Context
import com.oplus.rensalia.base.utils.ReflectUtil

interface UpdateManager {

    val context: Context

    fun init(context: Context)

    /*
    * 检查模型的更新
    */
    fun checkUpdate(unitId: String):Boolean

    fun autoDownloadEnabled():Boolean

    /*
    * 按触发类型检查全部更新
    */
    fun checkAll(eventType: TriggerType)

    /*
    * 检查传入的UnitId是否正在更新
    */
    fun isUnitUpdating(unitId: String):Boolean

    /*
    * 更新路由表
    */
    fun updateRoute()

    companion object {
        private const val UPDATE_CLASS = "com.oplus.rensalia.update.service.UpdateManagerImpl"

        // Falls back to an empty implementation when the update module is absent
        private val updateManager: UpdateManager by lazy {
            ReflectUtil.getObject<Any>(UPDATE_CLASS) as? UpdateManager ?: UpdateManagerEmpty()
        }

        // The lazy delegate runs the reflective lookup once, on first use, and is synchronized by
        // default.
        fun getInstance(): UpdateManager = updateManager
    }
}
