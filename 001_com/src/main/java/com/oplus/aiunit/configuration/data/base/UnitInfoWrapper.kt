package com.oplus.aiunit.configuration.data.base

import com.oplus.aiunit.core.data.SimpleUnitInfo

/**
 * 表示单元信息的包装类。
 *
 * @property simpleInfo 单元的基本信息。
 * @property unitInfo 单元的配置信息。
 */
data class UnitInfoWrapper(
    /**
     * 单元的基本信息。
     */
    val simpleInfo: SimpleUnitInfo,

    /**
     * 单元的配置信息。
     */
    val unitInfo: UnitConfig,
)
