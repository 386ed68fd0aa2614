/*
 * Holds weighted random delay settings: an on switch, a preferred hour window, and the chance of
 * landing inside it.
 */
package com.oplus.rensalia.base.store

import androidx.annotation.Keep

@Keep
data class RandomSettings(
    // 是否启用加权随机
    var weightRandom: Boolean = false,
    // 偏好区间起始时间
    var randomTimePrefStart: Float = 1.0f,
    // 偏好区间结束时间
    var randomTimePrefEnd: Float = 9.0f,
    // 偏好区间权重
    var randomWeight: Float = 0.7f
)
