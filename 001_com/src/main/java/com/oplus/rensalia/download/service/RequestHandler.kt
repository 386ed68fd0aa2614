/*
 * Runs on the controller's dispatch thread and turns each Message from a client into one of three
 * actions, chosen by the request command string in its Bundle. Messages from a package that has no
 * entry in controller.clients are dropped. The sender's replyTo becomes the client's messenger
 * before dispatch, so every later reply to that client goes to whoever sent last. Download
 * requests are registered in the client's callbacks under their group name and started in
 * DownloadManagerService with a GroupDownloadListener; queries are answered at once via callQuery;
 * cancels pause the group's task and send no reply themselves.
 */
package com.oplus.rensalia.download.service

import android.app.PendingIntent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import app.download.client.DownloadClient
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.aiunit.configuration.data.QueryFilter
import com.oplus.rensalia.download.core.Command
import app.download.request.DownloadRequest
import app.download.request.DownloadTexts
import app.download.task.TaskRequest

internal class RequestHandler(
    private val controller: DownloadServiceController,
    looper: Looper
) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        val bundle = msg.data ?: return
        val packageName = bundle.getString("package::package_name")
        val command = bundle.getString("ai::download::key::request_command", "")
        val clients = controller.clients
        val client = packageName?.let { clients[it] }
        LogUtil.debug(
            "Update.DownloadController",
            "receive $command from $packageName. $client"
        )
        if (client == null) {
            return
        }
        // Set on every accepted message, even one with an unrecognised command, so all groups of
        // this client reply through the newest replyTo.
        client.messenger = msg.replyTo
        // Any other command string does nothing further.
        when (command) {
            "CANCEL" -> {
                handleCancelRequest(bundle)
            }

            "DOWNLOAD" -> {
                handleDownloadRequest(bundle, client)
            }

            "QUERY" -> {
                handleQueryRequest(bundle, client)
            }
        }
    }

    private fun handleQueryRequest(bundle: Bundle, client: DownloadClient) {
        val ret = DownloadServiceController.parseGroup(bundle)
        val groupName = ret.first
        // The 1 or 0 from parseGroup, depending on whether a unit name is present, is passed on to
        // queryUnitFiles as appPackage.
        val appPackage = ret.second
        val filter = QueryFilter.buildWithExtras(bundle)
        // An empty group name gets no reply at all.
        if (groupName.isNotEmpty()) {
            val info = controller.downloadManagerService.getDownloadTask(groupName)
            if (info != null) {
                // A task already known to the manager reports its own name, status and byte
                // counts.
                client.callQuery(info.name, info.status, info.totalBytes, info.downloadedBytes)
            } else {
                // No task yet: report the summed file sizes and the progress already stored
                val details = controller.unitConfigManager.queryUnitFiles(
                    groupName, appPackage, filter
                )
                // Example: two files with sizes 100 and 50 and stored progress 30 and 0 give
                // fileSize 150 and finishedSize 30; a null list gives 0 and 0.
                val (fileSize, finishedSize) = details.orEmpty().fold(0L to 0L) { result, file ->
                    result.run {
                        copy(
                            first = first + file.fileSize,
                            second = second + controller.downloadManagerService.getTaskProgress(
                                file.unitVersion.toInt(), file.unitId.toString()
                            )
                        )
                    }
                }
                // Status 0 is sent whenever the manager has no task for the group.
                client.callQuery(groupName, 0, fileSize, finishedSize)
            }
        }
    }

    // Builds a download request from the client's bundle and hands it to the download manager.
    private fun handleDownloadRequest(bundle: Bundle, client: DownloadClient) {
        val request = DownloadRequest()
        val url = bundle.getString("package::scene_name", "")
        request.sceneName = url
        val backUpUrl = bundle.getString("package::unit_name", "")
        request.unitName = backUpUrl
        val options = DownloadTexts().apply {
            aliasName = bundle.getString("ai::download::key::alias_name", "")
            title = bundle.getString("ai::download::key::title", "")
            description = bundle.getString("ai::download::key::description", "")
            downloadRetryTerm = bundle.getString("ai::download::key::term_download_retry", "")
            installRetryTerm = bundle.getString("ai::download::key::term_install_retry", "")
            downloadingTerm = bundle.getString("ai::download::key::term_downloading", "")
            downloadCompleteTerm = bundle.getString("ai::download::key::term_download_complete", "")
        }
        request.options = options
        request.enableProgressUI = bundle.getBoolean("ai::download::key::enable_progress_ui", false)
        request.enableProgressCallback = bundle.getBoolean("ai::download::key::enable_progress_callback", false)
        request.enableCellular = bundle.getBoolean("ai::download::key::enable_cellular", false)
        request.silence = bundle.getBoolean("ai::download::key::silence", false)
        val pi = bundle.getParcelable<Parcelable>("ai::download::key::pending_intent")
        request.callbackPendingIntent = if (pi is PendingIntent) pi else null
        request.eventId = bundle.getString("ai::download::key::event_id", "")
        // This branch is reached only when the key equals "DOWNLOAD"; valueOf throws for any name
        // missing from Command, and the catch then falls back to DOWNLOAD.
        request.command = try {
            Command.valueOf(bundle.getString("ai::download::key::request_command", "DOWNLOAD"))
        } catch (e: Throwable) {
            Command.DOWNLOAD
        }
        request.extras = bundle

        request.skipConfirmUI = bundle.getBoolean("ai::download::key::skip_confirm_ui", false)
        // Each list is set only when its key is present, so otherwise the request keeps its own
        // default.
        if (bundle.containsKey("package::unit_id_list")) {
            request.unitIdList = bundle.getIntegerArrayList("package::unit_id_list")
        }
        if (bundle.containsKey("package::detect_name_list")) {
            request.modelNameList = bundle.getStringArrayList("package::detect_name_list")
        }
        if (bundle.containsKey("ai::download::key::allow_auto_downloads")) {
            request.allowAutoDownloads = bundle.getIntegerArrayList("ai::download::key::allow_auto_downloads")
        }

        val targetPackage = client.clientInfo.appName
        val targetClient = controller.clients[targetPackage]
        // This callbacks entry is what lets dispatchToGroup reach the client; it is made before
        // the network check so that the failure below is delivered too. If no client is found
        // under appName, nothing is registered.
        targetClient?.callbacks?.put(request.groupName, request)
        LogUtil.info("Update.DownloadController", "handleDownloadRequest $request")
        val controller = controller
        val packageName = controller.context
        if (!NetworkUtil.isNetworkAvailable(packageName)) {
            val groupName = request.groupName
            // 122: no network available
            controller.dispatchToGroup(groupName) {
                it.callFail2(122, groupName)
            }
            return
        }
        val downloadUrl = request.groupName
        // One listener per request, bound to the group name, so its events reach every client
        // registered for that group.
        request.listener = GroupDownloadListener(controller, downloadUrl)
        val taskRequest = TaskRequest.create(request)
        // The same group name is the key later used by getDownloadTask in queries and by pause in
        // cancels.
        controller.downloadManagerService.initialize(packageName, downloadUrl, taskRequest, client.clientInfo)
    }

    private fun handleCancelRequest(bundle: Bundle) {
        val (groupName, _) = DownloadServiceController.parseGroup(bundle)
        LogUtil.info("Update.DownloadController", "handleCancelRequest groupName: $groupName")
        // An empty group name is ignored; a non-empty one only pauses the task rather than
        // removing it.
        if (groupName.isNotEmpty()) {
            val manager = controller.downloadManagerService
            manager.pause(groupName)
        }
    }
}
