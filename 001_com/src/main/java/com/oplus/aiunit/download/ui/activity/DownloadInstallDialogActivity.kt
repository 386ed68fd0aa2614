/*
 * Reads a download request and its sizes from the launching intent's bundle, then shows either an
 * install confirm dialog (type 1) or a download progress dialog (type 2). While the progress
 * dialog is up, a result listener is registered with UIController and the scene is marked
 * foreground. Every way out ends in one of two paths: gotoBackgroundDownload hands the download to
 * the background and finishes the task, or cancel pauses the download. The click, error, retry and
 * permission flags are shared by the dialog callbacks, the permission flow and onStop, and they
 * decide which path runs. onStop tears everything down unless shouldKeepDialogsOnStop returns
 * true.
 */
package com.oplus.aiunit.download.ui.activity

import android.Manifest
import android.app.PendingIntent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.oplus.rensalia.base.component.BaseActivity
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.core.downloadmanager.R
import com.oplus.rensalia.download.ui.controller.UIController
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder
import com.oplus.rensalia.download.ui.widget.DownloadErrorDialog
import com.oplus.rensalia.download.ui.widget.DownloadProgressDialog
import com.oplus.rensalia.download.ui.widget.InstallConfirmDialog
import com.oplus.rensalia.third.dcs.data.DownloadBackgroundTrack
import com.oplus.aiunit.toolkits.IAICallback
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.download.request.DownloadRequest
import download.DownloadManagerService
import theme.ThemeOverlay
import tracking.TrackDataSink

open class DownloadInstallDialogActivity : BaseActivity(), KoinComponent {

    companion object {
        private const val TAG = "DownloadInstallDialogActivity"
        private const val POST_NOTIFICATIONS_PERMISSION_CODE = 1
    }

    /**
     * Read from the intent in onCreate and defaulting to 0; gotoBackgroundDownload posts progress
     * while leftSize is above 0 and a final result otherwise.
     */
    var totalSize = 0L
    var leftSize = 0L
    /**
     * 1 shows the install confirm dialog, 2 the progress dialog; any other value finishes the task
     * at once.
     */
    private var dialogType = 0
    var installConfirmDialog: InstallConfirmDialog? = null
    internal var progressDialog: DownloadProgressDialog? = null
    private var errorDialog: DownloadErrorDialog? = null
    private var callerPkg = ""
    var callback: IAICallback? = null
    /**
     * Both click flags are reset each time the progress dialog is shown, and its onDismiss reads
     * them to pick cancel, confirm or plain dismissal.
     */
    var isClickCancel = false
    var isClickConfirm = false
    /**
     * Set only just before the system permission request; onStop finishes the task while it is
     * true.
     */
    private var isShowNotificationPermission = false
    private var isShowDownloadErrorDialog = false
    /**
     * Set by the retry action so the error dialog's onDismiss returns early instead of moving the
     * download to the background.
     */
    private var isRetrying = false
    /**
     * Wall-clock milliseconds at which the progress dialog was last shown.
     */
    var dialogShowTime = 0L
    private val handler by lazy {Handler(Looper.getMainLooper())}
    /**
     * Runs on the main-looper handler; the error dialog's dismissal removes any pending post of it
     * before the background handoff.
     */
    private val pendingTask: Runnable = Runnable {
        LogUtil.debug(TAG, "TIMEOUT: show download progressBar.")
        progressDialog?.showDownloadProgress()
    }

    /**
     * Held so that every exit path can unregister the same listener instance from UIController and
     * then drop it.
     */
    private var downloadNotification: InstallDialogResultListener? = null
    /**
     * Assigned in onCreate before any dialog is shown, so every method that reads it depends on
     * onCreate having run first.
     */
    private lateinit var request: DownloadRequest
    /**
     * Package name from the nested request bundle, used only to skip the error dialog for one
     * caller and error code.
     */
    private var requestCaller: String? = null

    /**
     * 当返回true时，onStop时不关闭弹窗。
     */
    open fun shouldKeepDialogsOnStop(): Boolean {
        return false
    }

    /**
     * Marks the scene as background and detaches the listener, then picks one outcome. If the
     * permission is denied, it shows a toast. If granted and leftSize is above 0, it posts
     * progress, so totalSize 100 and leftSize 40 go to updateProgress. If granted and leftSize is
     * 0, it reports setResult(0, 0). In all three cases it tracks the event, with isClickConfirm
     * telling a confirm apart from a dismissal, and finishes the task.
     */
    private fun gotoBackgroundDownload(granted: Boolean) {
        LogUtil.debug(TAG, "gotoBackgroundDownload isGranted: $granted")
        UIController.setSceneBackground(request.sceneName, true)
        downloadNotification?.let {
            UIController.unregisterProgressAndResultListener(it)
        }
        downloadNotification = null
        if (!granted) {
            Toast.makeText(this, R.string.progress_need_notification_permission, Toast.LENGTH_SHORT).show()
        } else if (leftSize > 0) {
            UIController.updateProgress(this, totalSize, leftSize, request)
        } else {
            UIController.setResult(this, 0, 0, request)
        }
        // getOrNull makes tracking optional: with no TrackDataSink bound, nothing is tracked.
        val trackData = getKoin().getOrNull<TrackDataSink>()
        trackData?.onTrack(DownloadBackgroundTrack(request.sceneName, granted, isClickConfirm))
        finishAndRemoveTask()
    }

    /**
     * Reached only from the confirm button's permission flow, and it also shows the "running in
     * background" toast even when the permission was denied.
     */
    private fun onCheckPermissionFinished(granted: Boolean) {
        LogUtil.debug(TAG, "onCheckPermissionFinished isGranted: $granted")
        gotoBackgroundDownload(granted)
        val text = R.string.service_platform_running_background_new
        MainThreadScope.MAIN.launch {
            Toast.makeText(this@DownloadInstallDialogActivity, text, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Clears all four flags first so that a retry from the error dialog starts from a clean state.
     */
    private fun showDownloadProgressDialog(request: DownloadRequest, callerPkg: String?) {
        isShowNotificationPermission = false
        isShowDownloadErrorDialog = false
        isClickCancel = false
        isClickConfirm = false
        val progressDialog = DownloadProgressDialog(this)
        progressDialog.show(request, callerPkg.orEmpty(), object : BaseDialogHolder.DialogCallback {
            override fun onCancel() {
                LogUtil.debug(TAG, "showDownloadProgressDialog onCancel")
                isClickCancel = true
            }

            override fun onConfirm() {
                val activity = this@DownloadInstallDialogActivity
                isClickConfirm = true
                activity.checkNotificationPermission()
            }

            override fun onDismiss() {
                val activity = this@DownloadInstallDialogActivity
                LogUtil.debug(TAG,
                    "showDownloadProgressDialog onDismiss isClickCancel: ${activity.isClickCancel}, " +
                            "isClickConfirm: ${activity.isClickConfirm}, " +
                            "isShowDownloadErrorDialog: ${activity.isShowDownloadErrorDialog}, " +
                            "isShowNotificationPermission: ${activity.isShowNotificationPermission}"
                )
                // Cancel pauses the download instead of handing it to the background.
                if (activity.isClickCancel) {
                    downloadNotification?.let { UIController.unregisterProgressAndResultListener(it) }
                    downloadNotification = null
                    activity.downloadManager.pause(request.sceneName)
                    activity.finishAndRemoveTask()
                } else if (!activity.isClickConfirm && !activity.isShowDownloadErrorDialog) {
                    activity.gotoBackgroundDownload(
                        ContextCompat.checkSelfPermission(
                            activity, Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED
                    )
                }
            }
        })
        // Kept in the field so that onStop, configuration changes and showDownloadErrorDialog can
        // reach the live dialog.
        this.progressDialog = progressDialog
        dialogShowTime = System.currentTimeMillis()
        // Reuses an existing listener, for example on retry, rather than creating a second one.
        if (downloadNotification == null) {
            downloadNotification = InstallDialogResultListener(this, request, callerPkg)
        }
        UIController.registerProgressAndResultListener(downloadNotification!!)
        // false marks the scene as foreground while the dialog is visible; gotoBackgroundDownload
        // sets it back to true.
        UIController.setSceneBackground(request.sceneName, false)
    }

    val downloadManager: DownloadManagerService by inject()

    /**
     * The flags are set before the progress dialog is dismissed so that its onDismiss skips the
     * background handoff. The leftSize parameter only feeds the error dialog and does not update
     * the field.
     */
    fun showDownloadErrorDialog(errorCode: Int, leftSize: Long) {
        isShowDownloadErrorDialog = true
        isRetrying = false
        progressDialog?.dismissDialog()
        progressDialog = null

        // -1 closes the task without showing any error dialog.
        if (errorCode == -1) {
            LogUtil.debug(TAG, "showDownloadErrorDialog no need")
            finishAndRemoveTask()
            return
        }

        LogUtil.debug(
            TAG,
            "showDownloadErrorDialog requestCaller:$requestCaller  errorCode:$errorCode"
        )
        // For this caller, error code 2 also closes the task silently.
        if (requestCaller == "com.android.settings" &&
            (errorCode == 2)
        ) {
            LogUtil.debug(TAG, "showDownloadErrorDialog ignore settings ")
            finishAndRemoveTask()
            return
        }

        val downloadErrorDialog = DownloadErrorDialog(this)

        downloadErrorDialog.showErrorState(
            request,
            callerPkg,
            errorCode,
            leftSize,
            {
                // isRetrying must be set before the progress dialog is shown so that the error
                // dialog's later onDismiss returns early.
                LogUtil.debug(TAG, "retryDownload")
                isRetrying = true
                showDownloadProgressDialog(request, callerPkg)

                downloadManager.isTaskRunning(request.sceneName)
            },
            object : BaseDialogHolder.DialogCallback {
                override fun onCancel() {
                    LogUtil.debug(TAG, "showDownloadProgressDialog onCancel")
                }

                override fun onConfirm() {
                    LogUtil.debug(TAG, "showDownloadProgressDialog onConfirm")
                }

                // When not retrying, a dismissal of the error dialog ends in the background
                // handoff with the current permission state.
                override fun onDismiss() {
                    LogUtil.debug(TAG, "showDownloadErrorDialog onDismiss")
                    errorDialog = null

                    if (isRetrying) {
                        LogUtil.debug(TAG, "downloadNotification retry !!")
                        return
                    }
                    handler.removeCallbacks(pendingTask)
                    gotoBackgroundDownload(
                        ContextCompat.checkSelfPermission(
                            this@DownloadInstallDialogActivity, Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED
                    )
                }

            }
        )

        errorDialog = downloadErrorDialog
    }

    @Deprecated("Deprecated in Java")
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the theme overlay on the UI thread, then forwards the new configuration to
        // each dialog that is still live.
        runOnUiThread { ThemeOverlay.getInstance().applyThemeOverlays(this) }
        installConfirmDialog?.onConfigChanged(newConfig)
        progressDialog?.onConfigurationChanged(newConfig)
        errorDialog?.onConfigurationChanged(newConfig)
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // All input comes from this nested bundle. If it is missing, every value falls back to its
        // default, sceneName becomes "", and the type 1 and 2 branches then finish the task.
        val bundle = intent?.getBundleExtra("download::key::intent_data")
        val dialogType = bundle?.getInt("download::key::dialog_type", 0) ?: 0
        this.dialogType = dialogType
        requestCaller = bundle?.getBundle("ai::key::download::request")
            ?.getString("ai::download::key::package_name", "")
        val downloadRequest = bundle?.getBundle("ai::key::download::request") ?: Bundle()
        val sceneName = downloadRequest.getString("ai::key::download::group_name", "")
        val packageName = downloadRequest.getString("package::scene_name", "")
        val unitName = downloadRequest.getString("package::unit_name", "")
        val enableProgressUI = downloadRequest.getBoolean("ai::download::key::enable_progress_ui", false)
        val enableCellular = downloadRequest.getBoolean("ai::download::key::enable_cellular", false)
        val isSilence = downloadRequest.getBoolean("ai::download::key::silence", false)
        val pendingIntent: PendingIntent? =
            downloadRequest.getParcelable<Parcelable>("ai::download::key::pending_intent") as? PendingIntent
        val eventId: String = downloadRequest.getString("ai::download::key::event_id", "")
        val skipConfirmUi =
            downloadRequest.getBoolean("ai::download::key::skip_confirm_ui", false)
        val unitIdList =
            downloadRequest.getIntegerArrayList("package::unit_id_list")
        val modelNameList =
            downloadRequest.getStringArrayList("package::detect_name_list")
        val autoDownloadList =
            downloadRequest.getIntegerArrayList("ai::download::key::allow_auto_downloads")
        // Unlike the other boolean flags here, this one defaults to true.
        val autoInstall =
            downloadRequest.getBoolean("ai::download::key::auto_install", true)
        // 初始化
        request = DownloadRequest(
            sceneName = sceneName,
            packageName = packageName,
            unitName = unitName,
            silence = isSilence,
            allowAutoDownloads = autoDownloadList,
            enableCellular = enableCellular,
            enableProgressUI = enableProgressUI,
            skipConfirmUI = skipConfirmUi,
            eventId = eventId,
            unitIdList = unitIdList,
            modelNameList = modelNameList,
            callbackPendingIntent = pendingIntent,
            extras = downloadRequest,
            enableAutoInstall = autoInstall
        )

        totalSize = bundle?.getLong("download::key::total_size", 0) ?: 0
        leftSize = bundle?.getLong("download::key::left_size", 0) ?: 0
        val isUpdate = bundle?.getBoolean("download::key::is_update", false) ?: false
        val binder = bundle?.getBinder("download::key::callback")
        callerPkg = bundle?.getString("download::key::caller_pkg") ?: ""
        // Wraps the binder as an AIDL proxy; it stays null when no binder was passed.
        callback = binder?.let { IAICallback.Stub.asInterface(it) }

        LogUtil.debug(
            TAG,
            "onCreate, dialogType: $dialogType, sceneName: $request, isUpdate: $isUpdate, " +
                    "leftSize: $leftSize, callerPkg: $callerPkg"
        )

        when (dialogType) {
            1 -> {
                if (request.sceneName.isEmpty()) {
                    LogUtil.warn(TAG, "onCreate, sceneName is empty for install confirm")
                    finishAndRemoveTask()
                    return
                }
                val estimateTime = bundle?.getLong("download::key::estimate_time", 0) ?: 0
                // The confirm dialog is given the remaining size, not totalSize.
                val targetSize = leftSize
                val confirmDialog = InstallConfirmDialog(this)
                confirmDialog.showConfirmDialog(
                    isUpdate,
                    targetSize,
                    estimateTime,
                    request,
                    callerPkg,
                    InstallConfirmListener(this, request)
                )
                installConfirmDialog = confirmDialog
            }

            2 -> {
                if (request.sceneName.isEmpty()) {
                    LogUtil.warn(TAG, "onCreate, sceneName is empty for download progress")
                    finishAndRemoveTask()
                    return
                }
                showDownloadProgressDialog(request, callerPkg)
            }

            else -> {
                LogUtil.warn(TAG, "onCreate, dialogType is not support")
                finishAndRemoveTask()
            }
        }
    }

    /**
     * An empty result array, as from an interrupted request, counts as a denial.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when(requestCode) {
            POST_NOTIFICATIONS_PERMISSION_CODE -> {
                if (grantResults.isNotEmpty() && permissions.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCheckPermissionFinished(true)
                } else {
                    onCheckPermissionFinished(false)
                }
            }
        }
    }

    /**
     * If the permission is already granted, it continues at once. Otherwise the flag is set first
     * so that onStop, which fires while the system dialog covers this activity, finishes the task.
     */
    private fun checkNotificationPermission() {
        LogUtil.debug(TAG, "checkNotificationPermission")
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) {
            onCheckPermissionFinished(true)
        } else {
            isShowNotificationPermission = true
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                POST_NOTIFICATIONS_PERMISSION_CODE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onStop() {
        super.onStop()
        LogUtil.debug(TAG, "onStop")
        if (shouldKeepDialogsOnStop()) {
            return
        }
        downloadNotification?.let {
            UIController.unregisterProgressAndResultListener(it)
        }
        downloadNotification = null
        installConfirmDialog?.dismissDialog()
        progressDialog?.dismissDialog()
        errorDialog?.dismissDialog()
        installConfirmDialog = null
        progressDialog = null
        errorDialog = null
        if (isShowNotificationPermission) {
            // 系统授权弹窗拉起时会onStop，此处需关闭页面
            finishAndRemoveTask()
        }
    }
}
