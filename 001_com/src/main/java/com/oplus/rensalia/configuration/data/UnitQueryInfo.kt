package com.oplus.rensalia.configuration.data

/**
 * 工程套件信息
 *
 * @property unitId 套件ID
 * @property unitName 套件名
 * @property enable 配置信息
 * @property disableType 禁用类型
 *
 * @property downloadType 下载类型，0-完整 1-残包
 * @property fileWrapper 下载类型为完整时下载的模型信息
 */
data class UnitQueryInfo(
    var unitId: Int,
    var unitName: String,
    var enable: Boolean = false,
    var disableType: DisableType = DisableType.DEFAULT,
    var downloadType: Int = 0,
    var fullDownloadSize: Long = 0L
) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var fileWrapper = FileQueryWrapper()

    /**
     * Any downloadType except 1 counts as full.
     */
    fun isEnableAndFull(): Boolean {
        return enable && downloadType != 1
    }
}
