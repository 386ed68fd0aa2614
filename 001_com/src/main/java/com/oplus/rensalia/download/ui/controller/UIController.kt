package com.oplus.rensalia.download.ui.controller

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.download.request.DownloadRequest
import app.unit2.UnitConversionUtil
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
}
