package com.oplus.aiunit.configuration.data.base

/**
 * 表示一个单元文件的数据结构。
 *
 * @property unitId 单元的唯一标识符。
 * @property unitVersion 单元的版本号。
 * @property publishVersion 发布版本号。
 * @property isNeedForceUpdate 标识是否需要强制更新，默认为 false。
 */
data class UnitFile(
    /**
     * 单元的唯一标识符。
     */
    val unitId: Int,

    /**
     * 单元的版本号。
     */
    val unitVersion: Long,

    /**
     * 发布版本号。
     */
    val publishVersion: Long,

    /**
     * 标识是否需要强制更新。
     * 如果为 true，则表示该单元需要强制更新，默认为 false。
     */
    val isNeedForceUpdate: Boolean = false,
)
