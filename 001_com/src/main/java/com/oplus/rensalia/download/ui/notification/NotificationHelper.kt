/*
 * Shows Android status-bar notifications for download groups: a progress bar while downloading,
 * then an installing notice, then a success or retry result, all under one notification id per
 * group. The shared map of NotificationGroup entries, keyed by group name, carries that id, a live
 * or finished count and the builder reused for progress updates. Public entry points queue their
 * work on MainThreadScope.MAIN. The first progress update starts the download service in the
 * foreground. When no group is still live, onNotifyComplete sends the stop request to that
 * service. Group names listed in AiModelList.modelNames get their own texts and open a settings
 * activity; other groups notify a broadcast receiver.
 */
package com.oplus.rensalia.download.ui.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.oplus.ai.ui.base.util.CommonUtils
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.core.downloadmanager.R
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch
import app.unit2.AiModelList
import app.download.request.DownloadRequest

object NotificationHelper {

    private const val TAG = "NotificationHelper"
    private const val DEFAULT_CHANNEL_ID = "RensaLiaDownloadServiceNotification"
    private const val DEFAULT_CHANNEL_NAME = "RensaLiaDownloadNotificationChannel"
    /**
     * The id for the next new group; it starts at 2000 and each group created in
     * updateNotifyProgress takes one value. That group keeps its id, so its progress, installing
     * and result notifications replace one another.
     */
    private var nextNotifyId = 2000
    /**
     * Keyed by DownloadRequest.groupName. A group's count is 1 while its progress notification is
     * live and 0 once it has completed or been cancelled.
     */
    private val activeNotifications = ConcurrentHashMap<String, NotificationGroup>()

    /**
     * Set when the foreground start request succeeds and cleared after the stop request. It keeps
     * the service from being started again on every progress tick.
     */
    @Volatile
    private var foregroundStarted = false

    /**
     * Replaces a live progress notification with a dismissible "installing" notice, using the same
     * id. Only large-model groups get this notice. The call does nothing when the group has no
     * entry yet or has already finished (count 0). Tapping it fires the request's own callback
     * intent if it has one, otherwise the retry-style intent from createPendingIntent.
     */
    @JvmStatic
    fun setNotifyInstalling(context: Context, task: DownloadRequest) {
        if (!AiModelList.modelNames.contains(task.groupName)) {
            return
        }
        MainThreadScope.MAIN.launch {
            val sceneName = task.groupName
            val notifyGroup = activeNotifications[sceneName] ?: return@launch
            LogUtil.debug(TAG, "setNotifyInstalling $sceneName $notifyGroup")
            if (notifyGroup.count == 0) {
                LogUtil.warn(TAG, "setNotifyInstalling $sceneName skip 0")
                return@launch
            }
            try {
                val notifyManager = NotificationManagerCompat.from(context)
                val channel = buildChannel()
                notifyManager.createNotificationChannel(channel)
                val notifyId = notifyGroup.id
                val pendingIntent =
                    task.callbackPendingIntent ?: createPendingIntent(context, notifyId, task.groupName, false)
                val title = buildInstallingText(context, task)
                var builder = NotificationCompat.Builder(context, channel.id)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(title)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setPriority(4)
                notifyManager.notify(notifyId, builder.build())
            } catch (e: Throwable) {
                LogUtil.errorWithThrowable(TAG, "createResultNotification failed:", e)
            }
        }
    }

    /**
     * Called repeatedly with a 0–100 percentage. The first call for a group, or the first call
     * after it finished, builds an ongoing notification with a Cancel action. Later calls only
     * change the progress and title on the stored builder and post it again. For example, progress
     * 42.7 shows a bar at 42 of 100.
     */
    @JvmStatic
    fun updateNotifyProgress(context: Context, task: DownloadRequest, progress: Float) {
        MainThreadScope.MAIN.launch {
            val sceneName = task.groupName
            var notifyGroup = activeNotifications[sceneName]
            // Groups are created lazily and never removed. A finished group keeps its id for a
            // later download of the same name.
            if (notifyGroup == null) {
                notifyGroup = NotificationGroup(sceneName, nextNotifyId)
                nextNotifyId += 1
                activeNotifications[sceneName] = notifyGroup
            }
            try {
                // After onNotifyComplete the count is 0 and the builder is null, so the next
                // update rebuilds the notification and its Cancel action from scratch.
                val shouldUpdateNotification = notifyGroup.count == 1 && notifyGroup.builder != null
                val title = buildProgressText(context, task, progress)
                val notifyManager = NotificationManagerCompat.from(context)
                val notifyId = notifyGroup.id
                if (!shouldUpdateNotification) {
                    LogUtil.i(TAG, "createProgressNotification $notifyGroup")
                    val channel = buildChannel()
                    notifyManager.createNotificationChannel(channel)
                    val pendingIntent = createPendingIntent(context, notifyId, task.groupName, true)
                    val builder = NotificationCompat.Builder(context, channel.id)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(title)
                        .addAction(
                            R.drawable.app_icon,
                            context.getString(R.string.btn_cancel),
                            pendingIntent
                        )
                        .setOnlyAlertOnce(true)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                        .setPriority(4)
                    notifyGroup.builder = builder
                }
                notifyGroup.builder?.apply {
                    setProgress(100, progress.toInt(), false)
                    setContentTitle(title)
                    notifyManager.notify(notifyId, build())
                }
            } catch (e: Throwable) {
                LogUtil.errorWithThrowable(TAG, "createProgressNotification failed:", e)
            }
            // Runs even if building or posting threw, so the group counts as live either way. Only
            // this line sets a count to 1.
            activeNotifications[sceneName]?.count = 1
            // Keep the download service in the foreground while progress notifications are shown
            if (!foregroundStarted) {
                try {
                    LogUtil.i(TAG, "startForegroundNecessary")
                    val intent = Intent()
                    intent.component = ComponentName(
                        context.packageName,
                        "com.oplus.aiunit.download.service.RensaLiaDownloadService"
                    )
                    // Start requests carry true for this extra; onNotifyComplete sends false on
                    // the stop request.
                    intent.putExtra("download::key::stop_foreground_notify", true)
                    ContextCompat.startForegroundService(context, intent)
                    // Set only after the start call returns, so a failed start is tried again on
                    // the next progress update.
                    foregroundStarted = true
                } catch (e: Throwable) {
                    LogUtil.errorWithThrowable(TAG, "startForegroundNecessary failed. ", e)
                }
            }
        }
    }

    /**
     * Picks a group label for the installing text. The two named multi-group ids get dedicated
     * labels; any other name falls back to the generic large-model title.
     */
    private fun buildInstallingText(context: Context, request: DownloadRequest): String {
        val tips: String = when (request.groupName) {
            "ai_mllm_all" -> {
                context.getString(R.string.offline_large_model_multimodal_group)
            }
            "ai_lvm_all" -> {
                context.getString(R.string.offline_large_model_visual_group)
            }
            else -> {
                context.getString(R.string.offline_large_model_title)
            }
        }
        return context.getString(R.string.notification_large_model_download_installing, tips)
    }

    /**
     * Posts the final notification under the group's id and then always calls onNotifyComplete,
     * even if posting failed. The group is then no longer live, and the service may leave the
     * foreground. Error code 0 means success; any other code produces a failure title.
     */
    @JvmStatic
    fun setNotifyResult(context: Context, task: DownloadRequest, errorCode: Int) {
        MainThreadScope.MAIN.launch {
            val sceneName = task.groupName
            val notifyGroup = activeNotifications[sceneName] ?: return@launch
            LogUtil.debug(
                TAG,
                "setNotifyResult $sceneName $notifyGroup, errorCode: $errorCode"
            )
            if (notifyGroup.count == 0) {
                LogUtil.warn(TAG, "setNotifyResult $sceneName skip 0")
                return@launch
            }
            try {
                val notifyManager = NotificationManagerCompat.from(context)
                val channel = buildChannel()
                notifyManager.createNotificationChannel(channel)
                var pendingIntent = task.callbackPendingIntent
                val notifyId = notifyGroup.id
                if (pendingIntent == null) {
                    pendingIntent = createPendingIntent(context, notifyId, sceneName, false)
                }
                val resultTitle = buildResultTitle(context, task, errorCode)
                // The Retry action is added only for large-model groups. For these, the same
                // intent also opens on tap, carrying the retry flag.
                val canRetry = AiModelList.modelNames.contains(sceneName)
                val builder = NotificationCompat.Builder(context, channel.id)
                    .setSmallIcon(R.drawable.app_icon)
                    .setContentTitle(resultTitle)
                    .setContentIntent(pendingIntent)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                    .setPriority(4)
                if (errorCode != 0 && canRetry) {
                    builder.addAction(
                        R.drawable.app_icon,
                        context.getString(R.string.button_retry),
                        pendingIntent
                    )
                }
                notifyManager.notify(notifyId, builder.build())
            } catch (e: Throwable) {
                LogUtil.errorWithThrowable(TAG, "createResultNotification failed:", e)
            }
            onNotifyComplete(context, sceneName)
        }
    }

    /**
     * Every notification uses this single high-importance channel. Android accepts repeated
     * creation with an existing id, so each caller creates the channel right before posting.
     */
    private fun buildChannel(): NotificationChannelCompat {
        return NotificationChannelCompat.Builder(
            DEFAULT_CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_HIGH
        )
            .setName(DEFAULT_CHANNEL_NAME)
            .build()
    }

    /**
     * The two flags in the bundle are always opposite: the Cancel action (true) sets the cancel
     * flag, and the content/Retry intent (false) sets the retry flag.
     */
    private fun createPendingIntent(
        context: Context,
        notifyId: Int,
        sceneName: String,
        isCancelTask: Boolean
    ): PendingIntent {
        return if (AiModelList.modelNames.contains(sceneName)) {
            val data = Bundle()
            data.putString("ai::settings::offline_large_model_install_scene_name", sceneName)
            data.putBoolean("ai::settings::llm_cancel_download", isCancelTask)
            data.putBoolean("ai::settings::llm_retry_download", !isCancelTask)
            // The notification id doubles as the request code, so each group gets a distinct
            // PendingIntent.
            CommonUtils.createActivityPendingIntent(
                context.applicationContext!!,
                "com.oplus.aiunit.settings.AIGCHomeActivity",
                data,
                notifyId
            )
        } else {
            val intent = Intent(context, DownloadNotificationReceiver::class.java)
            intent.putExtra("download::key::notify_id", notifyId)
            intent.putExtra("download::key::scene_name", sceneName)
            intent.putExtra("download::key::is_cancel_task", isCancelTask)
            // With FLAG_UPDATE_CURRENT, a later intent with the same request code replaces the
            // extras of the earlier one. For group id 2000, the result notification's intent
            // (is_cancel_task false) overwrites the extras of the progress notification's Cancel
            // intent.
            PendingIntent.getBroadcast(
                context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    /**
     * Removes the group's notification by name. It runs completion logic only if the group was
     * still live, so repeating the call does not re-run the foreground check.
     */
    @JvmStatic
    fun cancelNotifyByName(context: Context, sceneName: String) {
        MainThreadScope.MAIN.launch {
            val notifyGroup = activeNotifications[sceneName] ?: return@launch
            LogUtil.i(TAG, "cancelNotifyByName $notifyGroup")
            try {
                val notifyManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notifyManager.cancel(notifyGroup.id)
                if (notifyGroup.count != 0) {
                    onNotifyComplete(context, sceneName)
                }
            } catch (e: Throwable) {
                LogUtil.errorWithThrowable(TAG, "cancelNotify failed:", e)
            }
        }
    }

    /**
     * Used when only the notification id is known. The scan looks at all groups and keeps the last
     * match. Ids come from one increasing counter, so at most one group matches.
     */
    @JvmStatic
    fun cancelNotifyById(notifyId: Int, context: Context) {
        MainThreadScope.MAIN.launch {
            var notifyGroup: NotificationGroup? = null
            for ((_, value) in activeNotifications) {
                if (value.id == notifyId) {
                    notifyGroup = value
                }
            }
            LogUtil.i(TAG, "cancelNotifyById $notifyId find = $notifyGroup")
            notifyGroup ?: return@launch
            try {
                val notifyManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notifyManager.cancel(notifyId)

                // Completion is keyed by name, so a group without a name is cancelled on screen
                // but stays counted as live.
                if (notifyGroup.count != 0) {
                    notifyGroup.groupName?.let { onNotifyComplete(context, it) }
                }
            } catch (e: Throwable) {
                LogUtil.errorWithThrowable(TAG, "cancelNotify failed:", e)
            }
        }
    }

    /**
     * Maps the error code to a title. A non-empty term from the request options always wins;
     * otherwise large models use buildResultText, and other groups use fixed plugin strings. Code
     * 0 means complete, 4 means install failed, and any other code means download failed. For
     * example, a large model with code 3 and an empty downloadRetryTerm takes the else branch
     * here, yet buildResultText turns it into the install-failed notice.
     */
    private fun buildResultTitle(context: Context, request: DownloadRequest, errorCode: Int): String {
        val modelName = request.groupName
        val isLargeModel = AiModelList.modelNames.contains(modelName)
        return when (errorCode) {
            0 -> {
                var title = request.options.downloadCompleteTerm
                if (title.isEmpty()) {
                    title = if (isLargeModel) {
                        buildResultText(context, request, errorCode)
                    } else {
                        context.getString(R.string.plugin_update_complete)
                    }
                }
                title
            }
            4 -> {
                var title = request.options.installRetryTerm
                if (title.isEmpty()) {
                    title = if (isLargeModel) {
                        buildResultText(context, request, errorCode)
                    } else {
                        context.getString(R.string.plugin_install_failed_retry)
                    }
                }
                title
            }
            else -> {
                var title = request.options.downloadRetryTerm
                if (title.isEmpty()) {
                    title = if (isLargeModel) {
                        buildResultText(context, request, errorCode)
                    } else {
                        context.getString(R.string.plugin_download_failed_retry)
                    }
                }
                title
            }
        }
    }

    /**
     * The model name comes from the request extras and falls back to the generic large-model title
     * when it is missing or empty.
     */
    private fun buildResultText(context: Context, request: DownloadRequest, errorCode: Int): String {
        var modelName: String = request.extras?.getString(
            "ai::settings::notification_model_name"
        ) ?: ""
        if (modelName.isEmpty()) {
            modelName = context.getString(R.string.offline_large_model_title)
        }
        // Codes other than 0, 3 and 4 are reported as download failures, so a large-model failure
        // with such a code still gets a title.
        return when (errorCode) {
            0 -> {
                context.getString(R.string.notification_large_model_download_success_content, modelName)
            }
            2 -> {
                context.getString(R.string.large_model_download_failed_notice, modelName)
            }
            3, 4 -> {
                context.getString(R.string.large_model_install_failed_notice, modelName)
            }
            else -> {
                context.getString(R.string.large_model_download_failed_notice, modelName)
            }
        }
    }

    /**
     * Returns the options' downloadingTerm when it is non-empty. Otherwise a large model gets
     * "name + percentage" text, and other groups get a fixed plugin-updating string with no
     * number; the bar shows the progress.
     */
    private fun buildProgressText(context: Context, request: DownloadRequest, progress: Float): String {
        val isLargeModel = AiModelList.modelNames.contains(request.groupName)
        var text = request.options.downloadingTerm
        if (text.isEmpty()) {
            if (isLargeModel) {
                val modelName: String = request.extras?.getString(
                    "ai::settings::notification_model_name"
                ) ?: ""
                text = ""
                // Uses one decimal place with the default locale's decimal separator. For example,
                // 42.37 becomes "42.4%".
                val progressInfo: String = String.format("%.1f", progress) + "%"
                if (modelName.isNotEmpty()) {
                    text = context.getString(
                        R.string.notification_large_model_downloading_content,
                        modelName,
                        progressInfo
                    )
                } else if (isLargeModel) {
                    text = context.getString(
                        R.string.notification_large_model_downloading_content,
                        context.getString(R.string.offline_large_model_title),
                        progressInfo
                    )
                }
            } else {
                text = context.getString(R.string.updating_plugin)
            }
        }
        return text
    }

    /**
     * Marks the group finished and drops its builder but keeps its entry and id. The size in the
     * log therefore counts every group seen so far, not just live ones. Unlike the other public
     * methods, it runs directly on the calling thread.
     */
    @JvmStatic
    fun onNotifyComplete(context: Context, sceneName: String) {
        activeNotifications[sceneName]?.count = 0
        activeNotifications[sceneName]?.builder = null
        LogUtil.i(TAG, "onNotifyComplete $sceneName. left ${activeNotifications.size}")
        // Leave the service in the foreground while any notification is still active
        for ((_, value) in activeNotifications) {
            if (value.count != 0) {
                return
            }
        }
        try {
            // If the service was never put in the foreground, no stop request is sent.
            if (!foregroundStarted) {
                return
            }
            LogUtil.i(TAG, "stopForegroundNecessary")
            val intent = Intent()
            intent.component = ComponentName(
                context.packageName,
                "com.oplus.aiunit.download.service.RensaLiaDownloadService"
            )
            intent.putExtra("download::key::stop_foreground_notify", false)
            // Uses a plain startService call to deliver the stop extra. Clearing the flag
            // afterwards lets the next progress update start the foreground service again.
            context.startService(intent)
            foregroundStarted = false
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable(TAG, "stopForegroundNecessary failed. ", e)
        }
    }
}
