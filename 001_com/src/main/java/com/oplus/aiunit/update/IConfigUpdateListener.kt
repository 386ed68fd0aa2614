package com.oplus.aiunit.update

/**
 * 配置更新接口
 */
interface IConfigUpdateListener {
    /**
     * 该配置被更新
     */
    fun onConfigUpdated(configName: String)
}
