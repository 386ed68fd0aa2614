/*
 * Contract for an init step, per-name listener registration and removal, and typed lookup of a
 * named config's newest value.
 */
package com.oplus.aiunit.update

interface IConfigUpdateManager {
    fun init()

    /**
     * 注册配置更新
     */
    fun registerConfigUpdate(configName: String, listener: IConfigUpdateListener)

    /**
     * 取消注册配置更新
     */
    fun unregisterConfigUpdate(configName: String, listener: IConfigUpdateListener)

    /**
     * 获取最新配置
     */
    fun <T> getNewestConfig(configName: String, jsonClass: Class<T>): T?
}
