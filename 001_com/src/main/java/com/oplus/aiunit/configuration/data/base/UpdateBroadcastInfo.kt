package com.oplus.aiunit.configuration.data.base

import androidx.annotation.Keep

/**
 * 表示更新广播信息的数据类。
 *
 * 此类封装发送广播所需的动作和权限信息。
 *
 * @param action 广播动作。
 * @param permission 广播权限。
 */
@Keep
data class UpdateBroadcastInfo(
    /**
     * 广播动作。
     */
    val action: String?,

    /**
     * 广播权限。
     */
    val permission: String?
)
