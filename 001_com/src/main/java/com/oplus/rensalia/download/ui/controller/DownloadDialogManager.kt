/*
 * Manages the install-confirm, progress and error dialogs of a download as one singleton, which
 * keeps the current request, caller, sizes, callback and click flags shared between them.
 * showInstallConfirmDialog comes first. When its dialog is dismissed after a confirm, it may open
 * the progress dialog and tells the callback to download; for packages in AiModelList it moves
 * straight to background download once notification permission is settled. While the progress
 * dialog shows, a listener is registered with UIController; gotoBackgroundDownload or a cancel
 * removes it. Most dialog work is launched on MainThreadScope.MAIN.
 */
package com.oplus.rensalia.download.ui.controller

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.core.downloadmanager.R
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback
import com.oplus.rensalia.download.ui.widget.DownloadErrorDialog
import com.oplus.rensalia.download.ui.widget.DownloadProgressDialog
import com.oplus.rensalia.download.ui.widget.InstallConfirmDialog
import com.oplus.rensalia.third.dcs.data.DownloadBackgroundTrack
import kotlinx.coroutines.launch
import app.download.request.DownloadRequest
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import download.DownloadManagerService
import tracking.TrackDataSink
import app.unit2.AiModelList

/**
 * Each dialog holder keeps a Context, and a Kotlin object lives as long as the process, so the
 * lint check on static fields that hold contexts is suppressed.
 */
@SuppressLint("StaticFieldLeak")
internal object DownloadDialogManager : KoinComponent {
    private const val TAG = "DownloadDialogManager"

    /**
     * The service is resolved lazily through Koin on first use; here it pauses a task and queries
     * it by group name.
     */
    private val statusReporter: DownloadManagerService by inject()

    /**
     * This stays non-null from the moment a progress dialog is created until its onDismiss runs or
     * showDownloadErrorDialog clears it.
     */
    var progressDialog: DownloadProgressDialog? = null
    private var errorDialog: DownloadErrorDialog? = null
    private var installConfirmDialog: InstallConfirmDialog? = null

    /**
     * This listener is registered with UIController only while the progress dialog is in the
     * foreground. It is reused if it already exists and set to null whenever it is unregistered,
     * so this object keeps at most one.
     */
    var progressNotification: DownloadDialogCallback? = null

    /**
     * This is set by showInstallConfirmDialog and reused when the error dialog and the retry path
     * are shown.
     */
    private var caller: String = ""

    /**
     * This is the last request passed to showInstallConfirmDialog; its group name keys callback
     * calls, scene changes and tracking.
     */
    private var request: DownloadRequest? = null
    /**
     * This is compared with "com.android.settings" in showDownloadErrorDialog to suppress one
     * error code.
     */
    private var requestCaller: String? = null

    /**
     * gotoBackgroundDownload uses these sizes to choose between a progress update and a final
     * result.
     */
    var totalSize = 0L
    var leftSize = 0L

    /**
     * This is stamped when the progress dialog is shown and is not read in this file.
     */
    var progressStartTime: Long = 0

    /**
     * The confirm and progress dialogs share both flags, and each show resets them. The dialog
     * callbacks set a flag before onDismiss reads it, and clickConfirm is also sent to tracking.
     */
    private var clickCancel = false

    private var clickConfirm = false

    private var callback: DownloadManagerCallbackBase? = null

    /**
     * Rebinds each existing dialog to a new context, skipping any that are null. The confirm and
     * progress dialogs are recreated, while the error dialog is dismissed and rebuilt.
     */
    fun restoreDialogShow(context: Context) {
        MainThreadScope.MAIN.launch {
            installConfirmDialog?.apply {
                LogUtil.debug("InstallConfirmDialog", "update context : $context")
                this.context = context
                recreateDialog()
            }

            progressDialog?.apply {
                LogUtil.debug("DownloadProgressDialog", "update context : $context")
                this.context = context
                recreateDialog()
            }

            errorDialog?.apply {
                LogUtil.debug("DownloadErrorDialog", "update context : $context")
                this.context = context
                dismissAndRebuild()
            }
        }
    }

    /**
     * Forwards the new configuration on the main thread to whichever dialogs currently exist.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        MainThreadScope.MAIN.launch {
            installConfirmDialog?.onConfigChanged(newConfig)
            progressDialog?.onConfigurationChanged(newConfig)
            errorDialog?.onConfigurationChanged(newConfig)
        }
    }

    fun showInstallConfirmDialog(
        request: DownloadRequest,
        caller: String,
        totalSize: Long,
        leftSize: Long,
        callback: DownloadManagerCallbackBase,
        requestCaller: String?,
        context: Context,
        isUpdate: Boolean, estimateTime: Long
    ) {
        MainThreadScope.MAIN.launch {
            // Showing the same group again while its confirm dialog is visible does nothing, so
            // repeated requests do not stack dialogs.
            if (installConfirmDialog?.dialog?.isShowing == true &&
                request.groupName == this@DownloadDialogManager.request?.groupName
            ) {
                return@launch
            }

            // A different group replaces the old dialog. Its request is first reported as
            // cancelled, while the request and callback fields still hold the old values. Its
            // dismiss listener is removed so that its own onDismiss cannot report a second cancel
            // or clear the field.
            installConfirmDialog?.apply {
                callInstallCancel()
                this.dialog?.setOnDismissListener(null)
                dismissDialog()
            }

            this@DownloadDialogManager.caller = caller
            this@DownloadDialogManager.totalSize = totalSize
            this@DownloadDialogManager.request = request
            this@DownloadDialogManager.leftSize = leftSize
            this@DownloadDialogManager.callback = callback
            this@DownloadDialogManager.requestCaller = requestCaller

            // Clears the flags left by the previous dialog so that onDismiss judges only this
            // dialog's clicks.
            clickCancel = false
            clickConfirm = false
            // The holder dismissed above is reused; a new one is created only after onDismiss has
            // set the field to null.
            if (installConfirmDialog == null) {
                installConfirmDialog = InstallConfirmDialog(context)
            }
            installConfirmDialog?.showConfirmDialog(
                isUpdate,
                leftSize, estimateTime,
                request,
                caller,
                object : DialogCallback {
                    override fun onCancel() {
                        LogUtil.debug(TAG, "showInstallConfirmDialog onCancel")
                        clickCancel = true
                    }

                    override fun onConfirm() {
                        clickConfirm = true
                    }

                    override fun onDismiss() {
                        LogUtil.debug(
                            TAG,
                            "showInstallConfirmDialog onDismiss isClickCancel: $clickCancel, " +
                                "isClickConfirm: $clickConfirm"
                        )
                        // Model packages skip the progress dialog and go to background download;
                        // every other package is treated as a background download.
                        val isModelDownload: Boolean =
                            request.packageName in AiModelList.modelNames
                        if (clickConfirm) {
                            val isBackgroundDownload = !isModelDownload
                            // Example: a non-model request with enableProgressUI gets a progress
                            // dialog, while one with enableProgressUI false downloads without it.
                            if (request.enableProgressUI && isBackgroundDownload) {
                                MainThreadScope.MAIN.launch {
                                    showDownloadProgressDialog(
                                        context, request,
                                        caller
                                    )
                                }
                            }

                            // This is read before the field is set to null at the end of
                            // onDismiss; a null value counts as false for onDownload.
                            val isWifiOrNone = installConfirmDialog?.isWifiOrNone
                            // A throwing onDownload is only logged, so the permission step and the
                            // field reset below still run.
                            try {
                                val currentRequest = this@DownloadDialogManager.request
                                val currentCallback = this@DownloadDialogManager.callback
                                if (currentRequest != null && currentCallback != null) {
                                    currentCallback.onDownload(
                                        currentRequest.groupName,
                                        isWifiOrNone == true
                                    )
                                }
                            } catch (ex: Throwable) {
                                // log the failure
                                LogUtil.e(TAG, "callInstallConfirm: $ex")
                            }

                            // This context is cast to Activity when permission is missing, so a
                            // model download confirmed from a non-Activity context throws at that
                            // cast.
                            if (!isBackgroundDownload) {
                                if (ContextCompat.checkSelfPermission(
                                        context,
                                        Manifest.permission.POST_NOTIFICATIONS
                                    )
                                    == PackageManager.PERMISSION_GRANTED
                                ) {
                                    gotoBackgroundDownload(
                                        context, true
                                    )
                                    Toast.makeText(
                                        context,
                                        R.string.service_platform_running_background_new,
                                        Toast.LENGTH_SHORT
                                    )
                                        .show()
                                } else {
                                    checkNotificationPermission(context as Activity)
                                }
                            }
                        } else {
                            // Any dismissal without a confirm, including one without pressing
                            // cancel, is reported to the callback as a cancel.
                            callInstallCancel()
                        }

                        // Clearing the field makes the next showInstallConfirmDialog build a fresh
                        // holder.
                        installConfirmDialog = null
                    }
                }
            )
        }
    }

    /**
     * Does nothing when no request is stored or the callback is null, and logs any exception the
     * callback throws instead of passing it on.
     */
    private fun callInstallCancel() {
        LogUtil.debug(TAG, "callInstallCancel")
        try {
            val currentRequest = request
            if (currentRequest != null) {
                callback?.onCancel(currentRequest.groupName)
            }
        } catch (ex: Throwable) {
            // log the failure
            LogUtil.e(TAG, "callInstallCancel: $ex")
        }
    }

    /**
     * If permission is already granted, this goes straight to onCheckPermissionFinished(true).
     * Otherwise it asks for permission and returns without waiting for the user's answer.
     */
    private fun checkNotificationPermission(context: Activity) {
        LogUtil.debug(TAG, "checkNotificationPermission")
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            )
            == PackageManager.PERMISSION_GRANTED
        ) {
            onCheckPermissionFinished(true)
        } else {
            ActivityCompat.requestPermissions(
                context,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                1
            )
        }
    }

    /**
     * This is not launched on the main scope itself; every caller in this file calls it inside
     * MainThreadScope.MAIN.launch. If a progress dialog is already showing, it returns without
     * changes.
     */
    private fun showDownloadProgressDialog(context: Context, request: DownloadRequest, caller: String) {
        if (progressDialog?.dialog?.isShowing == true) {
            return
        }

        clickCancel = false
        clickConfirm = false
        progressDialog =
            DownloadProgressDialog(context).apply {
                show(request, caller, object : DialogCallback {
                    override fun onCancel() {
                        LogUtil.debug(TAG, "showDownloadProgressDialog onCancel")
                        clickCancel = true
                    }

                    // A confirm here sends the download to the background, asking for notification
                    // permission first if it has not been granted.
                    override fun onConfirm() {
                        clickConfirm = true
                        if (ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.POST_NOTIFICATIONS
                            )
                            == PackageManager.PERMISSION_GRANTED
                        ) {
                            gotoBackgroundDownload(
                                context,
                                true
                            )
                        } else {
                            checkNotificationPermission(context as Activity)
                        }
                    }

                    override fun onDismiss() {
                        LogUtil.debug(
                            TAG, ("progressDialog onDismiss isClickCancel: $clickCancel"
                                + ", isClickConfirm: $clickConfirm"
                                + ", errorDialogShow: ${errorDialog?.dialog?.isShowing == true}")
                        )

                        // Only a cancel pauses the task and drops the listener; after a confirm,
                        // gotoBackgroundDownload has already unregistered it.
                        if (clickCancel) {
                            progressNotification?.let { UIController.unregisterProgressAndResultListener(it) }
                            progressNotification = null

                            statusReporter.pause(request.groupName)
                        }

                        // The field is cleared on every dismissal, so a later call can show the
                        // dialog again.
                        progressDialog = null
                    }
                })
            }

        progressStartTime = System.currentTimeMillis()
        if (progressNotification == null) {
            progressNotification = DownloadDialogCallback(context, caller, request)
        }

        // The listener is registered and the group is marked as a foreground scene only after the
        // dialog has been created.
        UIController.registerProgressAndResultListener(progressNotification!!)
        UIController.setSceneBackground(request.groupName, false)
    }

    /**
     * Marks the current group as a background scene, using an empty group name when no request is
     * stored, and unregisters the foreground listener. Then it either hands the progress to
     * UIController or shows a toast, and finally sends a tracking event.
     */
    fun gotoBackgroundDownload(context: Context, isGranted: Boolean) {
        LogUtil.debug(TAG, "gotoBackgroundDownload isGranted: $isGranted")

        UIController.setSceneBackground(request?.groupName ?: "", true)
        progressNotification?.let {
            UIController.unregisterProgressAndResultListener(it)
        }
        progressNotification = null

        if (isGranted) {
            // Example: with totalSize 100 and leftSize 40, updateProgress(context, 100, 40,
            // request) is called; with leftSize 0, setResult(context, 0, 0, request) is called.
            // Nothing happens if no request is stored.
            if (leftSize > 0) {
                request?.let {
                    UIController.updateProgress(context, totalSize, leftSize, it)
                }
            } else {
                request?.let { UIController.setResult(context, 0, 0, it) }
            }
        } else {
            Toast.makeText(
                context,
                R.string.progress_need_notification_permission,
                Toast.LENGTH_SHORT
            )
                .show()
        }

        val downloadBackgroundTrack = DownloadBackgroundTrack(
            request?.groupName ?: "",
            isGranted,
            clickConfirm
        )
        // Tracking is skipped when no TrackDataSink is available from Koin.
        getKoin().getOrNull<TrackDataSink>()?.onTrack(
            downloadBackgroundTrack
        )
    }

    /**
     * Takes the outcome of the permission check. It uses the context that
     * UIController.activityRefs holds under a null key, or the application if there is none. The
     * "running in background" toast is shown whether or not permission was granted.
     */
    fun onCheckPermissionFinished(isGranted: Boolean) {
        val context =
            UIController.activityRefs[null]
                ?: BaseApplication.getApplication()
        LogUtil.debug(TAG, "onCheckPermissionFinished isGranted: $isGranted")
        gotoBackgroundDownload(context, isGranted)

        Toast.makeText(
            context,
            R.string.service_platform_running_background_new,
            Toast.LENGTH_SHORT
        )
            .show()
    }

    /**
     * The progress dialog is closed and cleared before any check, so an error that shows no dialog
     * still closes it.
     */
    fun showDownloadErrorDialog(context: Context, errorCode: Int, leftSize: Long) {
        progressDialog?.dismissDialog()
        progressDialog = null

        // An errorCode of -1 closes the progress dialog but shows no error dialog.
        if (errorCode == -1) {
            LogUtil.debug(TAG, "showDownloadErrorDialog no need")
            return
        }

        // Only one error dialog is shown at a time; errors that arrive while it is visible are
        // logged and dropped.
        if (errorDialog?.dialog?.isShowing == true) {
            LogUtil.debug(TAG, "error dialog showing with errorCode: $errorCode")
            return
        }

        LogUtil.debug(
            TAG,
            "showDownloadErrorDialog requestCaller:" + requestCaller
                + "  errorCode:" + errorCode
        )

        // For this caller, errorCode 2 shows no error dialog.
        if (requestCaller == "com.android.settings" &&
            errorCode == 2
        ) {
            LogUtil.debug(TAG, "showDownloadErrorDialog ignore settings ")
            return
        }

        MainThreadScope.MAIN.launch {
            errorDialog =
                DownloadErrorDialog(context).apply {
                    // The request stored here can be null; in that case the retry action does
                    // nothing.
                    showErrorState(
                        request,
                        caller,
                        errorCode,
                        leftSize,
                        retryAction = {
                            LogUtil.debug(TAG, "retryDownload")
                            request?.let {
                                // Retry reopens the progress dialog on the main thread and then
                                // queries the service for the group's task.
                                MainThreadScope.MAIN.launch {
                                    showDownloadProgressDialog(
                                        context, it,
                                        caller
                                    )
                                }
                                statusReporter.isTaskRunning(it.groupName)
                            }
                        },
                        dialogCallback =
                        object : DialogCallback {
                            override fun onCancel() {
                                LogUtil.debug(TAG, "showDownloadErrorDialog onCancel")
                            }

                            override fun onConfirm() {
                                LogUtil.debug(TAG, "showDownloadErrorDialog onConfirm")
                            }

                            override fun onDismiss() {
                                LogUtil.debug(TAG, "showDownloadErrorDialog onDismiss")
                                // Clearing the field lets the next error show a new dialog.
                                errorDialog = null
                            }
                        }
                    )
                }
        }
    }
}
