/*
 * Parcelable settings for power-saving calls of a core capability: support flag, save mode and
 * policy code.
 */
package com.oplus.aiunit.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
class Power(
    // 核心能力是否支持省电调用
    var enable: Boolean = false,
    // 是否开启省电模式
    var saveModel: Int = 0,
    // 降级策略
    var policy: Int = 0,
): Parcelable
