/*
 * Links condition handlers into a singly linked chain through setNext, and checkConditions
 * evaluates the whole chain for one DownloadContext.
 */
package com.oplus.rensalia.download.strategy.handler

import org.koin.core.component.KoinComponent

/**
 * unit下载检测链
 */
abstract class DownloadConditionHandler: KoinComponent {
    private var next: DownloadConditionHandler? = null
    abstract fun isSatisfied(downloadContext: DownloadContext): Boolean
    abstract fun onUnsatisfied(downloadContext: DownloadContext)

    // 检测条件
    fun checkConditions(downloadContext: DownloadContext): Boolean {
        val isNextSatisfied = if (!isSatisfied(downloadContext)) {
            onUnsatisfied(downloadContext)
            false
        } else {
            true
        }
        // 所有通过才行
        return (next?.checkConditions(downloadContext) ?: true) && isNextSatisfied
    }

    // 设置检测链节点
    fun setNext(downloadConditionHandler: DownloadConditionHandler) {
        next = downloadConditionHandler
    }
}
