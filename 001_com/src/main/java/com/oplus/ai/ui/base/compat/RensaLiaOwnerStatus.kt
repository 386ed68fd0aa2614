/*
 * Lazily reads the platform OS version once, on first access of value; a RuntimeException yields
 * 0.
 */
package com.oplus.ai.ui.base.compat

import com.oplus.os.OplusBuild

/**
 * oplus.rensalia 平台的额外状态
 */
object RensaLiaOwnerStatus {
    @JvmField
    val osVersion = lazy {
        try {
            // 获取 osVersion
            OplusBuild.getOplusOSVERSION()
        } catch (ignore: RuntimeException) {
            0
        }
    }
}
