/*
 * Cleans up when a download group reports a status change. The group's task is reset and taken out
 * of the manager's task map. Once no tasks remain, a FreezeEvent is dispatched and
 * aiDownloadRegistered is cleared.
 */
package com.oplus.rensalia.download.manager

import com.oplus.aiunit.download.manager.DownloadManager
import dratelin.event.FreezeEvent
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.manager.task.AbsDownloadTask

internal class GroupCompleteCallback(private val downloadManager: DownloadManager) :
    AbsDownloadTask.TaskListener {
    override fun onStatusChanged(state: Int, groupName: String) {
        LogUtil.debug("DownloadManager", "onComplete groupName: $groupName, state: $state")
        // Reset must come before removal, because the task is found through the map. An unknown
        // groupName skips the reset.
        downloadManager.tasks.get(groupName)?.reset()
        downloadManager.tasks.remove(groupName)
        if (downloadManager.tasks.isEmpty()) {
            downloadManager.drateLin.dispatchEvent(FreezeEvent("ai_download", 1, false, false))
            downloadManager.aiDownloadRegistered = false
        }
    }
}
