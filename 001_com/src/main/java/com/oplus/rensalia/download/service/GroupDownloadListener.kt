/*
 * Forwards the download events of one group to every client registered for that group. Each event
 * is sent as a Message whose Bundle carries the group name and a numeric response command: 2
 * prepare, 3 start, 4 progress, 5 install, 6 success, 8 cancel. Every event goes through
 * controller.dispatchToGroup, so a client receives it only while its callbacks map holds an entry
 * for the group. Clients without a reply messenger are skipped with a warning. Success and cancel
 * remove that entry after sending, which stops later events of the group from reaching the client;
 * failures are passed to the client's callFail2 instead.
 */
package com.oplus.rensalia.download.service

import android.os.Bundle
import android.os.Message
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.core.DownloadInfo
import com.oplus.rensalia.download.core.DownloadListener

internal class GroupDownloadListener(
    private val controller: DownloadServiceController,
    private val groupName: String
) : DownloadListener {

    override fun onStart(fullSize: Long, offsetSize: Long) {
        controller.dispatchToGroup(groupName) { client ->
            if (client.messenger == null) {
                LogUtil.warn("DownloadClient", "callStart() messenger is null.")
            } else {
                // A new Bundle is built for each client inside the loop, so no two messages share
                // one.
                val msg = Message.obtain()
                val result = Bundle()
                result.putString("ai::key::download::group_name", groupName)
                result.putInt("ai::key::download::response_command", 3)
                result.putLong("ai::key::download::full_size", fullSize)
                result.putLong("ai::key::download::offset_size", offsetSize)
                msg.data = result
                client.sendMessage2(msg)
            }
        }
    }

    override fun onPrepare(fullSize: Long, offsetSize: Long) {
        controller.dispatchToGroup(groupName) { client ->
            if (client.messenger == null) {
                LogUtil.warn("DownloadClient", "callPrepare() messenger is null.")
            } else {
                val msg = Message.obtain()
                val result = Bundle()
                result.putString("ai::key::download::group_name", groupName)
                result.putInt("ai::key::download::response_command", 2)
                result.putLong("ai::key::download::full_size", fullSize)
                result.putLong("ai::key::download::offset_size", offsetSize)
                msg.data = result
                client.sendMessage2(msg)
            }
        }
    }

    /**
     * Progress carries the speed in addition to the two sizes sent by start and prepare.
     */
    override fun onProgress(fullSize: Long, offsetSize: Long, speed: Long) {
        controller.dispatchToGroup(groupName) { client ->
            if (client.messenger == null) {
                LogUtil.warn("DownloadClient", "callProgress() messenger is null.")
            } else {
                val request = client.callbacks[groupName]
                // Progress goes only to clients whose stored request set enableProgressCallback;
                // the other events are sent regardless of that flag.
                if (request != null && request.enableProgressCallback) {
                    val msg = Message.obtain()
                    val result = Bundle()
                    result.putString("ai::key::download::group_name", groupName)
                    result.putInt("ai::key::download::response_command", 4)
                    result.putLong("ai::key::download::full_size", fullSize)
                    result.putLong("ai::key::download::offset_size", offsetSize)
                    result.putLong("ai::key::download::speed", speed)
                    msg.data = result
                    client.sendMessage2(msg)
                }
            }
        }
    }

    override fun onInstall() {
        controller.dispatchToGroup(groupName) { client ->
            if (client.messenger == null) {
                LogUtil.warn("DownloadClient", "callInstalling() messenger is null.")
            } else {
                val msg = Message.obtain()
                val result = Bundle()
                result.putString("ai::key::download::group_name", groupName)
                result.putInt("ai::key::download::response_command", 5)
                msg.data = result
                client.sendMessage2(msg)
            }
        }
    }

    override fun onSuccess(fullSize: Long, downloadSize: Long, fromBreakpoint: Boolean) {

        // Logged once per event, before any client is reached.
        LogUtil.debug(
            "Update.DownloadController",
            "DownloadListener onSuccess groupName $groupName"
        )
        controller.dispatchToGroup(groupName) { client ->
            if (client.messenger == null) {
                LogUtil.warn("DownloadClient", "callSuccess() messenger is null.")
            } else {
                val msg = Message.obtain()
                val result = Bundle()
                result.putString("ai::key::download::group_name", groupName)
                result.putInt("ai::key::download::response_command", 6)
                result.putLong("ai::key::download::full_size", fullSize)
                result.putLong("ai::key::download::actual_size", downloadSize)
                result.putBoolean("ai::key::download::breakpoint", fromBreakpoint)
                msg.data = result
                client.sendMessage2(msg)
                // Removed after sending, so the success message still goes out, but
                // dispatchToGroup skips this client for any later event of this group until a new
                // request registers it again.
                client.callbacks.remove(groupName)
            }
        }
    }

    override fun onFail(errorCode: Int) {
        // Unlike the other events, there is no messenger check here; the error code and group name
        // are handed to callFail2 as they are.
        controller.dispatchToGroup(groupName) { client ->
            client.callFail2(errorCode, groupName)
        }
    }

    override fun onCancel() {
        controller.dispatchToGroup(groupName) { client ->
            if (client.messenger == null) {
                LogUtil.warn("DownloadClient", "callCancel() messenger is null.")
            } else {
                LogUtil.info("DownloadClient", "callCancel $groupName")
                val msg = Message.obtain()
                val result = Bundle()
                result.putString("ai::key::download::group_name", groupName)
                result.putInt("ai::key::download::response_command", 8)
                msg.data = result
                client.sendMessage2(msg)
                // Same removal as on success: a cancelled group stops reaching this client.
                client.callbacks.remove(groupName)
            }
        }
    }

    /**
     * Query replies are sent from RequestHandler.handleQueryRequest through client.callQuery, not
     * through this listener.
     */
    override fun onQuery(info: DownloadInfo) {
    }

}
