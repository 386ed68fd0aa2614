/*
 * Shows a dialog describing the outcome of a download request, chosen by an integer error code,
 * and rebuilds it when the night-mode bits of the UI mode change. showErrorState stores every
 * argument in fields, picks the title, message, buttons and confirm action for the code, and hands
 * them to showDialog. showDialog builds the dialog through DialogBuilder and wires the shared
 * listener classes to the caller's DialogCallback. onConfigurationChanged and dismissAndRebuild
 * replay the stored fields through showErrorState, so showErrorState must have run before any
 * rebuild can happen.
 */
package com.oplus.rensalia.download.ui.widget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.provider.Settings
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.R.string as BaseStringRes
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.core.downloadmanager.R
import com.oplus.rensalia.download.ui.widget.BaseDialogHolder.DialogCallback
import app.download.request.DownloadRequest
import dialog.DialogBuilder

class DownloadErrorDialog(var context: Context) : BaseDialogHolder() {

    companion object

    /**
     * task through retryAction hold the last showErrorState arguments so that dismissAndRebuild
     * can replay them; taskId is only read during that replay.
     */
    private var task: DownloadRequest? = null

    private var taskId: String? = null

    private var errorCode = -1

    private var totalBytes: Long = 0

    private var retryAction: (() -> Unit)? = null

    /**
     * Stays null until showErrorState runs; dismissAndRebuild treats it as the sign that there is
     * state to replay.
     */
    private var callback: DialogCallback? = null

    /**
     * Filled from the request extras; when empty, each title uses the plugin wording instead of
     * the model-named wording.
     */
    private var modelName: String = ""

    /**
     * Compared against new configurations using only the night-mode bits.
     */
    private var uiMode = Configuration.UI_MODE_NIGHT_NO

    /**
     * Passes a null message, so only the title and buttons show; leaving confirmText null gives a
     * dialog with the cancel button only.
     */
    private fun showSimpleDialog(
        title: String?,
        cancelText: String,
        confirmText: String? = null,
        action: (() -> Unit)? = null,
        callback: DialogCallback
    ) {
        showDialog(title, cancelText, null, confirmText, action, callback)
    }

    /**
     * The negative button reports onCancel, the optional positive button runs action before
     * onConfirm, and any dismissal reports onDismiss. The shown dialog replaces the dialog
     * reference, so dismissDialog acts on it.
     */
    private fun showDialog(
        title: String?,
        cancelText: String,
        message: String?,
        confirmText: String?,
        action: (() -> Unit)?,
        callback: DialogCallback
    ) {
        DialogBuilder(context).apply {
            initStyle()
            setTitleText(title)
            setMessageText(message)
            setNegative(cancelText, CancelClickListener(callback))
            // Without confirmText no positive button is added, so action can never run.
            confirmText?.let {
                setPositive(confirmText, ConfirmClickListener(action, callback))
            }
            setOnDismissListener(DismissListener(callback))
            // show at the bottom
            location = 80
            dialog = show()
        }
    }

    /**
     * Only acts while a dialog is showing. For example, going from UI_MODE_NIGHT_NO to
     * UI_MODE_NIGHT_YES makes the masked values differ, so the dialog is rebuilt; a change in
     * other UI mode bits alone leaves it as is.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        dialog?.takeIf { it.isShowing }?.also {
            val mask = Configuration.UI_MODE_NIGHT_MASK
            if (uiMode and mask != newConfig.uiMode and mask) {
                dismissAndRebuild()
                // Set after the rebuild because showErrorState overwrites uiMode from the
                // context's resources; this keeps the new configuration's value, also when the
                // rebuild was skipped.
                uiMode = newConfig.uiMode
            }
        }
    }

    fun dismissAndRebuild() {
        dialog?.takeIf { it.isShowing }?.also {
            // Rebuilding only happens for an Activity context that is neither finishing nor
            // destroyed; otherwise the current dialog stays on screen unchanged.
            if (context is Activity && (context as Activity).isFinishing.not() && (context as Activity).isDestroyed.not()) {
                // Removing the listener first stops this internal dismissal from reporting
                // onDismiss to the caller.
                it.setOnDismissListener(null)
                it.dismiss()
                // A null callback means showErrorState never ran, so there is nothing to replay.
                callback?.let { callback ->
                    showErrorState(
                        task = task,
                        taskId = taskId,
                        errorCode = errorCode,
                        totalBytes = totalBytes,
                        retryAction = retryAction,
                        dialogCallback = callback
                    )
                }
            }
        }
    }

    fun showErrorState(
        task: DownloadRequest?,
        taskId: String?,
        errorCode: Int,
        totalBytes: Long,
        retryAction: (() -> Unit)?,
        dialogCallback: DialogCallback
    ) {
        // Records the current UI mode so onConfigurationChanged can detect the next night-mode
        // switch.
        this.uiMode =  context.resources.configuration.uiMode
        this.task = task
        this.taskId = taskId
        this.errorCode = errorCode
        this.totalBytes = totalBytes
        this.retryAction = retryAction
        this.callback = dialogCallback
        // If task, its extras or the key is missing, the name is empty.
        this.modelName = task?.extras?.getString("ai::settings::notification_model_name") ?: ""
        when (errorCode) {
            // Code 0 shows a completion title with a single acknowledge button and no confirm
            // action.
            0 -> {
                val title =
                    if (modelName.isNotEmpty()) context.getString(
                        R.string.notification_large_model_download_success_content,
                        modelName
                    ) else context.getString(R.string.download_plugin_complete)
                val cancelText = context.getString(R.string.button_knew)
                showSimpleDialog(title, cancelText, callback = dialogCallback)
            }

            1 -> { // 空间不足
                // 获取所需空间
                val pair = when {
                    // 1073741824 is 1024 cubed; for example 1610612736 bytes gives "1.5" with the
                    // G unit.
                    totalBytes >= 1073741824L -> {
                        // 1G（及以上
                        val size =
                            String.format(
                                "%.1f",
                                totalBytes.toDouble() / 1073741824
                            )
                        Pair(
                            size,
                            BaseApplication.getApplication().getString(
                                BaseStringRes.size_unit_g_byte
                            )
                        )
                    }

                    // For example 5242880 bytes gives "5.0" with the M unit.
                    totalBytes >= 1048576L -> {
                        // 1M（以上）
                        // totalBytes单位为字节，得到M需要除以1024*1024
                        // 保留小数点后一位
                        val size =
                            String.format(
                                "%.1f",
                                totalBytes.toDouble() / 1048576)
                        Pair(
                            size,
                            BaseApplication.getApplication().getString(
                                BaseStringRes.size_unit_m_byte
                            )
                        )
                    }

                    else -> {
                        // 1M 以下
                        val size = String.format("%d", 1)
                        // Anything under 1048576 bytes, including zero or a negative total, is
                        // shown as 1 with the M unit.
                        Pair(
                            size,
                            BaseApplication.getApplication().getString(
                                BaseStringRes.size_unit_m_byte
                            )
                        )
                    }
                }
                val title = context.getString(R.string.insufficient_storage_space)
                val cancelText = context.getString(R.string.btn_cancel)
                // Confirm opens the internal storage settings screen; FLAG_ACTIVITY_NEW_TASK lets
                // startActivity work even when context is not an Activity.
                showDialog(
                    title,
                    cancelText,
                    message =
                    context.getString(
                        R.string.release_storage_retry_new,
                        pair.first,
                        pair.second
                    ),
                    confirmText = context.getString(R.string.release_storage),
                    {
                        context.startActivity(
                            Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    dialogCallback
                )
            }

            // Code 3 and every unlisted code, including the default -1, share the download-failed
            // dialog.
            3 -> {
                showDownloadFailed(retryAction, dialogCallback)
            }

            // Code 4 shows an install-failure title; Retry runs retryAction when it is not null,
            // then reports onConfirm.
            4 -> {
                val title =
                    if (modelName.isNotEmpty()) context.getString(
                        R.string.large_model_install_failed_retry,
                        modelName
                    ) else context.getString(R.string.plugin_install_failed_retry)
                val cancelText = context.getString(R.string.btn_cancel)
                val confirmText = context.getString(R.string.button_retry)
                showSimpleDialog(
                    title,
                    cancelText,
                    confirmText,
                    retryAction,
                    dialogCallback
                )
            }

            // Confirm opens the wireless settings screen, again as a new task.
            2 -> { // 无网络
                val title = context.getString(R.string.net_error_check)
                val cancelText = context.getString(R.string.btn_cancel)
                val confirmText = context.getString(R.string.button_setting)
                showSimpleDialog(
                    title,
                    cancelText,
                    confirmText,
                    {
                        context.startActivity(
                            Intent(Settings.ACTION_WIRELESS_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    },
                    dialogCallback
                )
            }

            else -> {
                // 下载失败
                LogUtil.debug("DownloadErrorDialog", "show else")
                showDownloadFailed(retryAction, dialogCallback)
            }
        }
    }

    /**
     * Reads the modelName set by the preceding showErrorState call, so the title matches the
     * request being reported only when called from there.
     */
    private fun showDownloadFailed(
        retryAction: (() -> Unit)?,
        dialogCallback: DialogCallback
    ) {
        val title =
            if (modelName.isNotEmpty()) context.getString(
                R.string.large_model_download_failed_retry,
                modelName
            ) else context.getString(R.string.plugin_download_failed_retry)
        val cancelText = context.getString(R.string.btn_cancel)
        val confirmText = context.getString(R.string.button_retry)
        showSimpleDialog(
            title = title,
            cancelText = cancelText,
            confirmText = confirmText,
            action = retryAction,
            dialogCallback
        )
    }

}
