package com.oplus.aiunit.configuration.data.configs

import androidx.annotation.Keep

/**
 * 大模型的配置信息
 */
@Keep
data class LLMConfig(
    /**
     * 单元id
     */
    var unitId: Int = 0,

    /**
     * 单元版本号
     */
    var unitVersion: Long = 0,

    /**
     * 单元发布版本号
     */
    var publishVersion: Long = 0,

    /**
     * 文件下载地址
     */
    var fileUrl: String = "",

    /**
     * 文件大小
     */
    var fileSize: Long = 0L,

    /**
     * 文件哈希值
     */
    var fileHash: String = "",

    /**
     * 文件名称
     */
    var fileName: String = ""
)
