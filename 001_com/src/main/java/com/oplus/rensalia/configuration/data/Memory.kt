/*
 * Parcelable memory thresholds; disabled, zeroed and without athena by default.
 */
package com.oplus.rensalia.configuration.data

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
class Memory(
    var enable: Boolean = false,
    var availLoadMem: Float = 0f, // 可用内存阈值
    var availProcMem: Float = 0f, //可用进程内存
    var minSysMemWhenProcess: Float = 0f, // 系统可用内存阈值
    var athena: Athena? = null,
    var policy: Int = 0,
) : Parcelable
