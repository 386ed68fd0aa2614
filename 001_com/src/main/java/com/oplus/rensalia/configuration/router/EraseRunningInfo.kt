/*
 * Holds the erase feature's runtime limits and writes them into a RunningInfo. buildRunningInfo
 * replaces the info's temperature and memory objects, picks memory limits by unit name, and feeds
 * quickClear and targetMem into the Athena settings.
 */
package com.oplus.rensalia.configuration.router

import com.oplus.rensalia.configuration.data.Athena
import com.oplus.rensalia.configuration.data.Memory
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.Temperature

/**
 * 消除功能的运行时配置
 */
data class EraseRunningInfo(
    // 温度控制
    val temperature: Float = 47.0f,
    // 自动清理内存
    val quickClear: Boolean = true,
    val targetMem: Float = 2.6f
) {
    /**
     * Converts gigabytes to bytes in Float arithmetic, then truncates with toLong; the default 2.6
     * gives roughly 2.79e9 bytes.
     */
    val targetMemByte: Long
        get() = (targetMem * 1024 * 1024 * 1024).toLong()

    fun buildRunningInfo(info: RunningInfo, unitName: String) {
        // 设置温度
        info.temperature = Temperature().also { temp ->
            temp.enable = true
            temp.maxValue = this@EraseRunningInfo.temperature
        }

        // 配置内存属性
        info.memory = Memory().also { mem ->
            mem.enable = true
            // Only this exact unit name gets the lower 1.0 and 1.0 limits; any other name,
            // including an empty one, gets 2.0 and 1.5.
            if (unitName == "device_aigc_segmentation") {
                mem.availLoadMem = 1.0f
                mem.availProcMem = 1.0f
            } else {
                mem.availLoadMem = 2.0f
                mem.availProcMem = 1.5f
            }

            // 自动清理内存
            mem.athena = Athena().also { ath ->
                ath.enable = quickClear
                ath.target = targetMem
                ath.scene = "aigc"
                ath.reason = "Gallery erase need release memory by RensaLia"
            }
        }
    }
}
