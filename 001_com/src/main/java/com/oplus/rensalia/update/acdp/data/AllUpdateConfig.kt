/*
 * Holds tunable defaults for full updates: a 168-hour (weekly) interval, a night hour window and a
 * random offset flag.
 */
package com.oplus.rensalia.update.acdp.data

import androidx.annotation.Keep

@Keep
data class AllUpdateConfig(

    // 全量更新时间间隔（小时）
    var intervalHours: Long = 168L,

    // 夜间时间范围
    var nightStartHour: Float = 1.0F,
    var nightEndHour: Float = 9.0F,
    var enableRandomInitialOffset: Boolean = true
)
