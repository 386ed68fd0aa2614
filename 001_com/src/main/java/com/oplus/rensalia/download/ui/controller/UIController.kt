package com.oplus.rensalia.download.ui.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import app.download.request.DownloadRequest
import app.unit2.UnitConversionUtil
import com.oplus.aiunit.download.ui.activity.DownloadInstallDialogActivity
import com.oplus.aiunit.download.ui.activity.DownloadInstallDialogLLMActivity
import com.oplus.aiunit.toolkits.IAICallback
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.download.ui.notification.NotificationHelper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Routes download progress and results: scenes in the foreground go to the registered dialog
 * listeners, scenes in the background to the notifications.
 */
object UIController {
    private const val TAG = "UIController"

    /**
     * What a dialog screen reports through the callback binder: the user's answer, and for a
     * download whether it is Wi-Fi only.
     */
    const val KEY_CALLBACK_ACTION = "download::key::callback_action"
    const val KEY_CALLBACK_IS_WIFI = "download::key::callback_is_wifi"
    const val ACTION_DOWNLOAD = 0
    const val ACTION_CANCEL = 1

    /**
     * Scene name to background flag. A scene without an entry counts as foreground.
     */
    val backgroundScenes = ConcurrentHashMap<String, Boolean>()

    /**
     * Contexts of the visible download screens; the null key holds the current one.
     */
    val activityRefs = HashMap<String?, Context>()

    private val listeners = CopyOnWriteArrayList<ProgressAndResultListener>()

    interface ProgressAndResultListener {
        fun onResult(errorCode: Int, sceneName: String, leftSize: Long)
        fun onProgress(sceneName: String, totalSize: Long, leftSize: Long)
    }

    fun isSceneInBackground(sceneName: String): Boolean = backgroundScenes[sceneName] ?: false

    fun setSceneBackground(sceneName: String, background: Boolean) {
        LogUtil.debug(TAG, "setSceneBackground $sceneName $background")
        backgroundScenes[sceneName] = background
    }

    fun registerProgressAndResultListener(listener: ProgressAndResultListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun unregisterProgressAndResultListener(listener: ProgressAndResultListener) {
        listeners.remove(listener)
    }

    fun updateProgress(context: Context, totalSize: Long, leftSize: Long, request: DownloadRequest) {
        val sceneName = request.groupName
        if (isSceneInBackground(sceneName)) {
            NotificationHelper.updateNotifyProgress(
                context, request, UnitConversionUtil.progressConversion(totalSize, leftSize)
            )
        } else {
            listeners.forEach { it.onProgress(sceneName, totalSize, leftSize) }
        }
    }

    fun setResult(context: Context, errorCode: Int, leftSize: Long, request: DownloadRequest) {
        val sceneName = request.groupName
        LogUtil.debug(TAG, "setResult $sceneName $errorCode")
        if (isSceneInBackground(sceneName)) {
            NotificationHelper.setNotifyResult(context, request, errorCode)
        } else {
            listeners.forEach { it.onResult(errorCode, sceneName, leftSize) }
        }
    }

    fun setInstalling(context: Context, request: DownloadRequest) {
        if (isSceneInBackground(request.groupName)) {
            NotificationHelper.setNotifyInstalling(context, request)
        }
    }

    /**
     * Starts the named activity of this app with the bundle as its intent data. A failed start is
     * logged, not thrown.
     */
    fun startActivitySafely(context: Context, className: String, data: Bundle) {
        try {
            val intent = Intent().apply {
                setClassName(context.packageName, className)
                putExtra("download::key::intent_data", data)
                if (context !is android.app.Activity) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            context.startActivity(intent)
        } catch (e: Throwable) {
            LogUtil.e(TAG, "startActivitySafely $className failed: $e")
        }
    }

    /**
     * Binder that a dialog screen of this app calls with the user's answer; the answer goes on to
     * the callback for the request's group. A null callback takes no answers.
     */
    fun showProgressUICallBinder(callback: DownloadManagerCallbackBase?, request: DownloadRequest): IBinder =
        object : IAICallback.Stub() {
            override fun onCall(bundle: Bundle?) {
                val action = bundle?.getInt(KEY_CALLBACK_ACTION, -1) ?: -1
                LogUtil.debug(TAG, "onCall ${request.groupName} action: $action")
                when (action) {
                    ACTION_DOWNLOAD -> callback?.onDownload(
                        request.groupName, bundle?.getBoolean(KEY_CALLBACK_IS_WIFI, true) ?: true
                    )
                    ACTION_CANCEL -> callback?.onCancel(request.groupName)
                }
            }
        }

    /**
     * Asks the user to confirm a download. Mode 0 (another app asked) opens the install dialog
     * screen, the large model one for large model units; the other modes (this app) show the
     * dialog in this app's current screen.
     */
    fun showConfirmUI(
        context: Context,
        isLargeModel: Boolean,
        request: DownloadRequest,
        totalSize: Long,
        leftSize: Long,
        estimateTime: Long,
        callback: DownloadManagerCallbackBase,
        caller: String,
        mode: Int
    ) {
        LogUtil.debug(TAG, "showConfirmUI ${request.groupName} mode: $mode, isLargeModel: $isLargeModel")
        if (mode == 0) {
            val data = Bundle().apply {
                putBundle("ai::key::download::request", request.toBundle())
                putLong("download::key::total_size", totalSize)
                putLong("download::key::left_size", leftSize)
                putLong("download::key::estimate_time", estimateTime)
                putInt("download::key::dialog_type", 1)
                putString("download::key::caller_pkg", caller)
                putBinder("download::key::callback", showProgressUICallBinder(callback, request))
            }
            val activity = if (isLargeModel) {
                DownloadInstallDialogLLMActivity::class.java.name
            } else {
                DownloadInstallDialogActivity::class.java.name
            }
            startActivitySafely(context, activity, data)
        } else {
            DownloadDialogManager.showInstallConfirmDialog(
                request, caller, totalSize, leftSize, callback,
                request.extras?.getString("package::package_name"),
                activityRefs[null] ?: context, false, estimateTime
            )
        }
    }
}
