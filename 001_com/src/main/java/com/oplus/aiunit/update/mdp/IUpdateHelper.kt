/*
 * Declares what an update helper must provide: an event-driven config update, an auto-update check
 * and a reset.
 */
package com.oplus.aiunit.update.mdp

import dratelin.event.UpdateEvent

interface IUpdateHelper {

    suspend fun updateConfigIfNeeded(event: UpdateEvent)

    /* 判断是否允许自动更新或下载. */
    fun isAutoUpdateOrDownloadAllow(filterInternet: Boolean = false): Boolean

    fun reset()

}
