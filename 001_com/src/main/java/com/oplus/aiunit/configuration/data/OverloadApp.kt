/*
 * Parcelable settings for whether a core capability can be downgraded, with a blacklist and policy
 * code.
 */
package com.oplus.aiunit.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class OverloadApp(
    // 核心能力是否支持被降级
    var enable: Boolean = false,
    // 黑名单
    var blackApps: List<String>? = null,
    // 降级策略
    var policy: Int = 0,
): Parcelable
