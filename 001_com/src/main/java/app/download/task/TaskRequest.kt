package app.download.task

import app.download.request.DownloadRequest

/**
 * Builds the request a download task works on from a client's request. The copy lets the task
 * wrap its listener without touching the request kept for the client.
 */
object TaskRequest {

    fun create(request: DownloadRequest): DownloadRequest = DownloadRequest(
        request.sceneName, request.packageName, request.unitName, request.silence,
        request.allowAutoDownloads, request.enableCellular, request.enableProgressUI,
        request.skipConfirmUI, request.eventId, request.unitIdList, request.modelNameList,
        request.callbackPendingIntent, request.extras, request.listener, request.enableAutoInstall
    ).also {
        it.enableProgressCallback = request.enableProgressCallback
        it.allowRetry = request.allowRetry
        it.allowResume = request.allowResume
        it.eventType = request.eventType
        it.command = request.command
        it.options = request.options
    }
}
