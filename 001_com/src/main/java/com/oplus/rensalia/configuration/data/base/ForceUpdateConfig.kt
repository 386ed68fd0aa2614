package com.oplus.rensalia.configuration.data.base

import androidx.annotation.Keep

/**
 * @param versionList 需强制更新的版本列表
 * @param maxVersion 最大版本, 默认-1
 */
@Keep
data class ForceUpdateConfig(
    val id: String,
    val versionList: List<Long>,
    val maxVersion: Long = -1,
)
