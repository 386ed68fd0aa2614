package com.oplus.orange.config

import com.oplus.rensalia.orange.data.InstallConfiguration

/**
 * 特用资源配置
 */

data class PersistentRegionConfig(
    val time: Long,
    val config: InstallConfiguration
)
