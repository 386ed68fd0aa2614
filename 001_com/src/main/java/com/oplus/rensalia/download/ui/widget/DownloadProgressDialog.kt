/*
 * Shows a bottom-anchored, non-cancelable progress dialog for a download request and keeps it
 * updated. show stores the request, caller and callback, then builds the dialog on the main thread
 * and saves it in the inherited dialog field. showDownloadProgress and updateProgress act on that
 * field and do nothing while it is null. When the night-mode bits change while the dialog is
 * showing, the dialog is dismissed without notifying the callback and rebuilt through show with
 * the stored values.
 */
package com.oplus.rensalia.download.ui.widget

import dialog.DialogBuilder
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import com.garberex.appcompat.progressbar.COUIHorizontalProgressBar
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.core.downloadmanager.R
import app.unit2.AiModelList
import kotlinx.coroutines.launch
import app.download.request.DownloadRequest

internal class DownloadProgressDialog constructor(var context: Context) : BaseDialogHolder() {

    // 可配置入参
    private var dialogCallback: BaseDialogHolder.DialogCallback? = null

    // 记录上一次Dialog的ui_mode信息，用来检测切换
    private var uiMode = Configuration.UI_MODE_NIGHT_NO

    /**
     * These hold the last request and caller given to show, which recreateDialog reuses; the
     * defaults apply only until show first runs.
     */
    private var request: DownloadRequest = DownloadRequest()

    private var caller = ""

    fun onConfigurationChanged(newConfig: Configuration) {
        // 只有在Dialog正在显示时，才需要检测主题的切换
        val dialog = dialog ?: return
        if (!dialog.isShowing) {
            return
        }

        val newUiMode = newConfig.uiMode
        // Only the night bits are compared. A switch from UI_MODE_NIGHT_NO to UI_MODE_NIGHT_YES
        // recreates the dialog, while changes to other uiMode bits do not.
        if ((uiMode and Configuration.UI_MODE_NIGHT_MASK) != (newUiMode and Configuration.UI_MODE_NIGHT_MASK)) {
            recreateDialog()
            uiMode = newUiMode
        }
    }

    fun recreateDialog() {
        // 只有在Dialog正在显示时，才有recreate的意义
        val dialog = dialog ?: return
        if (!dialog.isShowing) {
            return
        }

        val ctx = context
        // Recreation needs a live Activity context; with any other Context the old dialog stays as
        // it is.
        if (ctx !is Activity) {
            return
        }

        // 如果Activity已经销毁或正在销毁，也不需要recreate
        if (ctx.isFinishing || ctx.isDestroyed) {
            return
        }

        // Clearing the listener first keeps this dismissal from reaching dialogCallback.onDismiss.
        dialog.setOnDismissListener(null)
        dialog.dismiss()
        // Rebuilds with the stored request and caller; with no stored callback the dialog is only
        // dismissed.
        dialogCallback?.let { show(request, caller, it) }
    }

    fun show(
        request: DownloadRequest,
        caller: String,
        dialogCallback: BaseDialogHolder.DialogCallback
    ) {
        this.request = request
        this.caller = caller
        // Everything below runs later on the main thread, so right after show returns the dialog
        // field still holds its earlier value or null.
        MainThreadScope.MAIN.launch {
            uiMode = context.resources.configuration.uiMode
            this@DownloadProgressDialog.dialogCallback = dialogCallback
            var title: String
            val isNeuralModel = AiModelList.modelNames.contains(request.groupName)
            val isRensaLiaCaller = caller == "com.oplus.rensalia"
            // Non-model plugins get a generic title. Models get a named title only for callers
            // other than com.oplus.rensalia that supply a non-empty name.
            if (!isNeuralModel) {
                title = context.getString(R.string.prepare_download_plugin)
            } else {
                // Missing extras or a missing key gives an empty name, which falls back to the
                // default model title.
                val notificationModelName =
                    request.extras?.getString("ai::settings::notification_model_name") ?: ""
                if (!isRensaLiaCaller && notificationModelName.isNotEmpty()) {
                    title = context.getString(R.string.large_model_install_progress_dialog_title,
                        notificationModelName)
                } else {
                    title = context.getString(R.string.large_model_install_progress_dialog_title_default)
                }
            }
            // 配置弹窗
            val builder = DialogBuilder(context, com.support.dialog.R.style.COUIAlertDialog_Progress_Cancelable)
            builder.setup()
            builder.setDialogTitle(title)
            builder.setNegativeAction(R.string.btn_cancel) { _, _ ->
                dialogCallback.onCancel()
            }
            builder.setPositiveAction(R.string.download_background) { _, _ ->
                dialogCallback.onConfirm()
            }
            builder.setOnDismissListener {
                dialogCallback.onDismiss()
            }
            // 底部
            builder.gravity = Gravity.BOTTOM
            val dialog = builder.show()
            // With both set, neither a back press nor an outside tap closes the dialog; only its
            // buttons or code can.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            this@DownloadProgressDialog.dialog = dialog
        }
    }

    /**
     * Makes the dialog's progress bar visible; nothing happens before the dialog is shown.
     */
    fun showDownloadProgress() {
        MainThreadScope.MAIN.launch {
            dialog?.findViewById<COUIHorizontalProgressBar?>(com.support.dialog.R.id.progress)?.visibility = View.VISIBLE
        }
    }

    /**
     * Refreshes the title using the same rules as show, except that non-model requests get the
     * downloading-plugin title, then sets the bar's progress.
     */
    fun updateProgress(request: DownloadRequest, caller: String, progress: Float) {
        MainThreadScope.MAIN.launch {
            dialog?.let {
                var title: String
                val isNeuralModel = AiModelList.modelNames.contains(request.groupName)
                val isRensaLiaCaller = caller == "com.oplus.rensalia"
                if (!isNeuralModel) {
                    title = context.getString(R.string.downloading_plugin)
                } else {
                    val notificationModelName =
                        request.extras?.getString("ai::settings::notification_model_name") ?: ""
                    if (!isRensaLiaCaller && notificationModelName.isNotEmpty()) {
                        title = context.getString(R.string.large_model_install_progress_dialog_title,
                            notificationModelName)
                    } else {
                        title = context.getString(R.string.large_model_install_progress_dialog_title_default)
                    }
                }
                it.setTitle(title)
            }
            // Returns early when there is no dialog or no progress view in it.
            val progressBar =
                dialog?.findViewById<COUIHorizontalProgressBar?>(com.support.dialog.R.id.progress) ?: return@launch
            // The fraction is dropped, not rounded: 42.7 becomes 42.
            progressBar.progress = progress.toInt()
        }
    }
}
