package com.oplus.rensalia.configuration.data.base

/**
 * 依赖项配置类
 */
data class DependConfig(
    // 依赖项ID
    var id: Int,
    // 是否是强依赖，默认是true
    var strict: Boolean = true
)
