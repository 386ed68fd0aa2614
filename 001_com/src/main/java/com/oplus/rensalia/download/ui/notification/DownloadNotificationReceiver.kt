/*
 * Handles notification broadcasts. For a cancel action it pauses the download task by scene name
 * and removes that scene's notification; with no scene name, it removes the notification by id
 * instead. Any exception is logged and swallowed.
 */
package com.oplus.rensalia.download.ui.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.rensalia.base.utils.LogUtil
import download.DownloadManagerService
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

internal class DownloadNotificationReceiver: BroadcastReceiver(), KoinComponent {

    /**
     * The service is resolved lazily through Koin on first use inside onReceive.
     */
    private val taskManager: DownloadManagerService by inject()
    companion object {
        private const val TAG = "DownloadNotificationReceiver"
    }
    override fun onReceive(context: Context, intent: Intent?) {
        LogUtil.debug(TAG, "onReceive: ${intent?.action}")
        try {
            // -1 marks a missing id, whether the intent or the extra is absent.
            val notifyId = intent?.getIntExtra("download::key::notify_id", -1) ?: -1
            val isCancelTask = intent?.getBooleanExtra("download::key::is_cancel_task", false) ?: false
            val sceneName = intent?.getStringExtra("download::key::scene_name")

            LogUtil.debug(TAG, "onReceive notifyId: $notifyId, isCancelTask: $isCancelTask sceneName: $sceneName")
            // Broadcasts without the cancel flag are only logged.
            if (isCancelTask) {
                // A scene name takes precedence; the id is used only when the name is null or
                // empty.
                if (!sceneName.isNullOrEmpty()) {
                    taskManager.pause(sceneName)
                    NotificationHelper.cancelNotifyByName(context, sceneName)

                } else if (notifyId != -1) {
                    NotificationHelper.cancelNotifyById(notifyId, context)
                }
            }
        } catch (e: Throwable) {
            LogUtil.e(TAG, "onReceive failed:$e")
        }
    }
}
