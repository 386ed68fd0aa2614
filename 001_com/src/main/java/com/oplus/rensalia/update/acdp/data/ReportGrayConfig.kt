/*
 * Holds gray report sampling settings: a modulus base, a sample rate and per-model switch values.
 */
package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep

@Keep
data class ReportGrayConfig(
    // 灰度基数
    var modBase: Int = 100,
    // 灰度上报采样率
    var sampleRate: Int = 1,
    // 灰度模型开关配置
    var modelMap: Map<String, Int> = emptyMap()
)
