package com.oplus.orange.core.base

import com.oplus.orange.core.entity.OEntity

/**
 * [Orange]框架安装监听介质，用于接收框架的通知
 */
interface OrangeListener {

    // 安装完成通知
    fun onInstalled(entity: OEntity)

    // 激活完成通知
    fun onLaunched(entity: OEntity)

    // 释放完成通知
    fun onDestroyed(id: String, version: Int)

    // 卸载完成通知
    fun onUninstalled(id: String, version: Int)

    // 操作错误通知
    fun onError(id: String, error: OError)

}
