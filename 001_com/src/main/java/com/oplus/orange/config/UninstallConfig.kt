package com.oplus.orange.config

/**
 * 反安装配置信息
 */
data class UninstallConfig(
    val id: String,
    val version: Int
)
