/*
 * Shows a bottom-anchored confirmation dialog before a plugin or model download. Its title and
 * message are chosen from the request, the caller, a fixed model list, the update flag, the
 * network type and the file size. showConfirmDialog records its arguments and the current
 * orientation and uiMode, then hands off to showDialog. showDialog reads the network, formats the
 * size and time, picks the wording and a builder kind, and stores the shown dialog in the
 * inherited dialog field. onConfigChanged compares a new Configuration with the recorded
 * orientation and uiMode and, on a difference, calls recreateDialog, which dismisses the showing
 * dialog without its dismiss listener and rebuilds it from the stored fields.
 */
package com.oplus.rensalia.download.ui.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import animation.DialogAnimConfig
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.core.downloadmanager.R
import app.unit2.AiModelList
import app.unit2.UnitConversionUtil
import dialogkit.CheckBoxButtonClickListener
import dialogkit.CheckBoxDialogBuilder
import dialog.DialogBuilder
import app.download.request.DownloadRequest

/**
 * Keeps the arguments of the last showConfirmDialog call so the dialog can be rebuilt;
 * recreateDialog rebuilds only when request and dialogCallback have been set.
 */
class InstallConfirmDialog(var context: Context) : BaseDialogHolder() {

    companion object {
        private const val TAG = "InstallConfirmDialog"
    }

    /**
     * True when NetworkUtil.isCellularValidated reports false; showDialog overwrites it on every
     * call, so the default true only stands before the first call.
     */
    var isWifiOrNone: Boolean = true
    private var isUpdate = false
    private var fileSize = 0L
    /**
     * Only read inside showDialog, which has no parameter for it; a value above zero is formatted
     * as the download time, otherwise the time is derived from fileSize.
     */
    private var estimatedTime = 0L
    /**
     * Kept together with dialogCallback so recreateDialog can call showDialog again; if either is
     * null at that point, no replacement dialog is shown.
     */
    var request: DownloadRequest? = null
    var dialogCallback: DialogCallback? = null

    /**
     * Baseline taken in showConfirmDialog; onConfigChanged compares against it and updates it,
     * while a direct showDialog call leaves it untouched.
     */
    private var orientation: Int = Configuration.ORIENTATION_PORTRAIT

    /**
     * Holds the whole uiMode value, not only its night bits, so a change in any part of it counts
     * as a difference in onConfigChanged.
     */
    private var uiMode: Int = Configuration.UI_MODE_NIGHT_NO

    /**
     * Compared with "com.oplus.rensalia" in showDialog to choose the self-call wording for title
     * and message.
     */
    private var caller = ""

    /**
     * Entry point that must run before onConfigChanged or recreateDialog can do anything useful,
     * since it records every argument and the configuration baseline; estimatedTime is not passed
     * on but read from the field inside showDialog.
     */
    @SuppressLint("StringFormatInvalid")
    fun showConfirmDialog(
        isUpdate: Boolean,
        fileSize: Long,
        estimatedTime: Long,
        request: DownloadRequest,
        caller: String,
        dialogCallback: DialogCallback
    ) {
        // Captured before showing, so a configuration change that arrives while the dialog is up
        // is measured against the state the dialog was built in.
        orientation = context.resources.configuration.orientation
        uiMode = context.resources.configuration.uiMode
        this.isUpdate = isUpdate
        this.fileSize = fileSize
        this.estimatedTime = estimatedTime
        this.request = request
        this.dialogCallback = dialogCallback
        this.caller = caller
        // The same call, with the same stored values, is repeated by recreateDialog.
        showDialog(
            isUpdate,
            fileSize,
            request,
            caller,
            dialogCallback
        )
    }

    /**
     * Recomputes network state, title, size text, time text and message on every call, then
     * builds, shows and stores the dialog. The isUpdate parameter shadows the field, while
     * estimatedTime comes from the field set in showConfirmDialog.
     */
    @SuppressLint("StringFormatInvalid")
    fun showDialog(
        isUpdate: Boolean,
        fileSize: Long,
        request: DownloadRequest,
        caller: String,
        dialogCallback: DialogCallback
    ) {
        // 当前联网信息
        this.isWifiOrNone = !NetworkUtil.isCellularValidated(context)
        // groupName is checked against AiModelList.modelNames to decide whether the large-model
        // wording applies.
        val modelName = request.groupName
        // 标题
        var dialogTitle = request.options.title
        // A non-empty request.options.title is used as is. Only an empty one is replaced by a title chosen
        // from caller, update flag, model list and network.
        if (dialogTitle.isEmpty()) {
            val isLargeModel = modelName in AiModelList.modelNames
            val isSelf = caller == "com.oplus.rensalia"
            LogUtil.i(
                TAG, "getTitle caller: $caller, isUpdate: $isUpdate, "
                    + "isSelf: $isSelf, largeModel: $isLargeModel, isWifi: $isWifiOrNone"
            )
            dialogTitle = request.options.title
            if (dialogTitle.isEmpty()) {
                // The branches are tried in order. With caller "com.oplus.rensalia" and a listed
                // model, the title depends on update and network. Other callers with a listed
                // model get an update or install title regardless of network. Models not in the
                // list get a title by the update flag only.
                dialogTitle = if (isUpdate && isSelf && isLargeModel && isWifiOrNone) {
                    // Example: isUpdate true, caller "com.oplus.rensalia", a listed model and
                    // isWifiOrNone true select this default update title; the same inputs on a
                    // validated cellular network fall to the next branch instead.
                    context.getString(R.string.offline_large_model_update_dialog_title_default)
                } else if (isUpdate && isSelf && isLargeModel && !isWifiOrNone) {
                    context.getString(R.string.offline_large_model_update_dialog_title_cellular)
                } else if (!isUpdate && isSelf && isLargeModel && isWifiOrNone) {
                    context.getString(R.string.offline_large_model_install_dialog_title_default)
                } else if (!isUpdate && isSelf && isLargeModel && !isWifiOrNone) {
                    context.getString(R.string.offline_large_model_install_dialog_title_cellular)
                } else if (isUpdate && !isSelf && isLargeModel) {
                    context.getString(R.string.large_model_update_dialog_title_default)
                } else if (!isSelf && isLargeModel) {
                    context.getString(R.string.large_model_install_dialog_title)
                } else if (isUpdate && !isLargeModel) {
                    context.getString(R.string.plugin_update_dialog_title)
                } else {
                    context.getString(R.string.plugin_install_dialog_title)
                }
            }
        }
        // Computed again outside the title block because that block is skipped when the request
        // brings its own title, yet the message choice below still needs both flags.
        val isSelf = caller == "com.oplus.rensalia"
        val isLargeModel = modelName in AiModelList.modelNames
        val dialogBuilder: DialogBuilder
        // 文件尺寸
        val dialogFileSize: Pair<String, String> = when {
            // Thresholds are 1024-based: 1073741824 is 1024³ and 1048576 is 1024². Each branch
            // divides in floating point and formats to one decimal with the default locale, e.g.
            // 1610612736 gives "1.5" with the unit from Utils.getSizeUnit().
            fileSize >= 1073741824L -> {
                // G
                val text = String.format(
                    "%.1f",
                    fileSize / (1.0 * 1073741824L)
                )
                val unit = Utils.getSizeUnit()
                Pair(text, unit)
            }

            // Example: 5242880 bytes gives "5.0" with the megabyte unit string taken from the
            // application resources.
            fileSize >= 1048576L -> {
                val text = String.format(
                    "%.1f",
                    fileSize / (1.0 * 1048576L)
                )
                val unit = BaseApplication.getApplication()
                    .getString(com.oplus.rensalia.base.R.string.size_unit_m_byte)
                Pair(text, unit)
            }

            // Example: 1536 bytes gives "1.5" with the kilobyte unit string.
            fileSize >= 1024L -> {
                val text = String.format(
                    "%.1f",
                    (1.0 * fileSize) / 1024L
                )
                val unit = BaseApplication.getApplication()
                    .getString(com.oplus.rensalia.base.R.string.size_unit_k_byte)
                Pair(text, unit)
            }

            else -> {
                // byte by byte
                val text = String.format(
                    "%.1f",
                    fileSize * 1.0
                )
                // Values under 1024, zero included, are shown as bytes, e.g. 0 gives "0.0" with
                // the byte unit.
                val unit = BaseApplication.getApplication()
                    .getString(com.oplus.rensalia.base.R.string.size_unit_byte)
                Pair(text, unit)
            }
        }
        // 本次下载需要的时间
        val downTime: Pair<String, String>
        // formatDuration returns a text and unit pair. The code below expects the unit to be "M"
        // or "S" and the text to parse as an Int, because toInt on it throws NumberFormatException
        // otherwise.
        downTime = if (estimatedTime > 0) {
            UnitConversionUtil.formatDuration(estimatedTime)
        } else {
            // Without an estimate, whole mebibytes are passed, since Long division drops the
            // remainder: 524288000 bytes passes 500, and any size under 1048576 passes 0.
            UnitConversionUtil.formatDuration(fileSize / 1048576L)
        }
        // 描述
        val dialogMsg: String
        // 引导升级类说明
        val promptText = request.options.description
        // A non-empty description becomes the first line of the message. It is followed by an
        // optional mobile-network notice and a size-and-time sentence, so the plural resources
        // below are bypassed.
        if (promptText.isNotEmpty()) {
            dialogMsg = buildString {
                if (promptText.isNotEmpty()) {
                    append(promptText)
                } else if (this@InstallConfirmDialog.isUpdate) {
                    append(context.getString(R.string.settings_ai_service_need_update_plugin))
                } else {
                    append(context.getString(R.string.settings_ai_service_need_plugin))
                }
                // On a validated cellular network the notice sits on its own line between the
                // description and the size sentence.
                if (!isWifiOrNone) {
                    append("\n")
                    append(context.getString(R.string.notice_mobile_net))
                }
                // Here only "M" selects the minute plural, and every other unit, not just "S",
                // gets the seconds plural. The quantity is the time text as an Int, and the format
                // arguments are size text, size unit and time text, in that order.
                append(
                    if (downTime.second == "M") {
                        "\n" + context.resources.getQuantityString(
                            R.plurals.download_file_size_time_minute_new,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        "\n" + context.resources.getQuantityString(
                            R.plurals.download_file_size_time_second_new,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                )
            }
        } else {
            // Without a prefix, the plural resource is chosen by caller, model list, update flag,
            // network and time unit. Here only "S" picks the seconds wording, and any other unit
            // uses the minutes wording. With caller "com.oplus.rensalia" and a listed model, the
            // update flag is not consulted.
            if (isSelf && isLargeModel) {
                // Wi-Fi or no validated cellular network selects the plain resources; otherwise
                // the mobile-net variants are used. The plural arguments stay the same in every
                // branch.
                if (isWifiOrNone) {
                    if (downTime.second == "S") {
                        // Self && largeModel && 秒
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_self_dialog_msg_second,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // Self && largeModel && 分钟
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_self_dialog_msg_minutes,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                } else {
                    // Same quantity and format arguments as the Wi-Fi case; only the resource
                    // changes to the mobile-net variant.
                    if (downTime.second == "S") {
                        // S elf && largeModel && 移动网络 && 秒
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_self_dialog_msg_second_mobile_net,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // Self && largeModel && 移动网络 && 分钟
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_self_dialog_msg_minutes_mobile_net,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                }
            } else if (!isUpdate && !isSelf && isLargeModel) {
                // 安装，大模型
                if (isWifiOrNone) {
                    // 安装，大模型, Wi-Fi
                    if (downTime.second == "S") {
                        // "安装，大模型，WiFi, S"
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_dialog_msg_second,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 安装，大模型，WiFi, M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_dialog_msg_minutes,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                } else {
                    // 安装，大模型, cellular
                    if (downTime.second == "S") {
                        // 安装，大模型，非WiFi, S
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_dialog_msg_second_mobile_net_v2,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 安装，大模型，非WiFi, M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_install_dialog_msg_minutes_mobile_net,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                }
            } else if (isUpdate && !isSelf && isLargeModel) {
                // 更新，大模型
                if (isWifiOrNone) {
                    // 更新，大模型，WiFi
                    if (downTime.second == "S") {
                        // 更新，大模型，WiFi，S
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_update_dialog_msg_second,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 更新，大模型，WiFi，M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_update_dialog_msg_minutes,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                } else {
                    // 更新，大模型，移动网络
                    if (downTime.second == "S") {
                        // 更新，大模型，移动网络，S
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_update_dialog_msg_second_mobile_net,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 更新，大模型，移动网络，M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.large_model_update_dialog_msg_minutes_mobile_net,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                }
            } else if (!isUpdate && !isLargeModel) {
                // 安装，非大模型
                // 安装插件
                if (isWifiOrNone) {
                    // 安装插件，WiFi
                    if (downTime.second == "S") {
                        // 安装插件，WiFi，S
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_install_dialog_msg_second,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 安装插件，WiFi，M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_install_dialog_msg_minutes,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                } else {
                    // 安装插件，非WiFi,移动网络
                    if (downTime.second == "S") {
                        //  安装，非大模型, S
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_install_dialog_msg_second_mobile_net_v2,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 安装，非大模型, M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_install_dialog_msg_minutes_mobile_net,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                }
            } else if (isUpdate && !isLargeModel) {
                // 更新插件
                // 更新，非大模型
                if (isWifiOrNone) {
                    // 更新插件，WiFi
                    if (downTime.second == "S") {
                        // "更新插件，WiFi，S"
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_update_dialog_msg_second,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 更新插件，WiFi，M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_update_dialog_msg_minutes,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                } else {
                    // 更新插件，非WiFi
                    if (downTime.second == "S") {
                        // 更新插件，非WiFi，S
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_update_dialog_msg_second_mobile_net_v2,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    } else {
                        // 更新插件，非WiFi，M
                        dialogMsg = context.resources.getQuantityString(
                            R.plurals.plugin_update_dialog_msg_minutes_mobile_net,
                            downTime.first.toInt(),
                            dialogFileSize.first,
                            dialogFileSize.second,
                            downTime.first
                        )
                    }
                }
            } else {
                dialogMsg = ""
            }
        }
        // The auto-download switch decides the dialog kind. When enabled, a plain two-button
        // dialog is shown. When disabled, a checkbox dialog is shown, and its check changes are
        // passed to DialogUtil together with the callback.
        val switchOpen = SwitchCompat.isAutoDownloadEnabled(BaseApplication.getApplication())
        LogUtil.debug(
            TAG, "createDialog switchOpen:$switchOpen isWifiOrNone:" +
                    "$isWifiOrNone."
        )
        // 显示Dialog
        if (switchOpen) {
            dialogBuilder = DialogBuilder(context)
            // Cancel and confirm go straight to the callback through separate DialogCancelListener
            // and DialogConfirmListener instances.
            dialogBuilder.setNegativeAction(
                R.string.btn_cancel, DialogCancelListener(dialogCallback)
            )
            dialogBuilder.setPositiveAction(
                R.string.button_download_and_update, DialogConfirmListener(dialogCallback)
            )
            // The animation level is read from DialogAnimConfig, and only this builder kind
            // enables animation explicitly here.
            dialogBuilder.animController.setAnimEnabled(true, DialogAnimConfig.animLevel)
        } else {
            // Both buttons use a CheckBoxButtonClickListener built on this builder, unlike the
            // plain dialog's separate cancel and confirm listeners.
            val dialog = CheckBoxDialogBuilder(context)
            dialog.apply {
                isCheckboxDialog = true
                isCheckboxVisible = true
                checkBoxText = dialogContext.getString(
                    com.oplus.rensalia.base.R.string.wlan_auto_download_and_update_title
                )
                setNegativeAction(R.string.btn_cancel, CheckBoxButtonClickListener(this))
                setPositiveAction(
                    R.string.button_download_and_update,
                    CheckBoxButtonClickListener(this)
                )
                // Runs after the checkbox flags, its text and both buttons are set, and before the
                // checkbox listener is assigned.
                prepare()
                onCheckboxChangeListener =
                    object : CheckBoxDialogBuilder.OnCheckboxChangeListener {
                        override fun onCheckboxChange(isChecked: Boolean) {
                            // Every toggle reaches DialogUtil, not just the state at confirm time,
                            // each time together with the same callback.
                            if (isChecked) {
                                DialogUtil.handleCheckBoxChecked(dialogCallback)
                            } else {
                                DialogUtil.handleCheckBoxUnChecked(dialogCallback)
                            }
                        }
                    }
            }
            // Held as the base DialogBuilder type so the shared setup below applies to either
            // dialog kind.
            dialogBuilder = dialog
        }

        // 设置参数
        dialogBuilder.setDialogTitle(dialogTitle)
        dialogBuilder.setDialogMessage(dialogMsg)
        // The reset on dismiss is bound to this holder and callback; recreateDialog removes it
        // before its own dismiss so only user-driven dismissals reach it.
        dialogBuilder.setOnDismissListener(
            DismissResetListener(
                this, dialogCallback
            )
        )
        dialogBuilder.gravity = Gravity.BOTTOM
        LogUtil.debug(TAG, "start show")
        // The shown dialog lands in the inherited dialog field, which onConfigChanged and
        // recreateDialog read.
        dialog = dialogBuilder.show()
    }

    /**
     * Does nothing unless a dialog exists and is showing. A change in orientation or in any uiMode
     * bit counts, and the stored values are updated before recreating, so the same configuration
     * reported twice causes only one rebuild.
     */
    fun onConfigChanged(newConfig: Configuration) {
        LogUtil.i(TAG, "onConfigChanged ${dialog?.isShowing}")
        dialog?.apply {
            if (isShowing) {
                var isNeedReCreate = false
                val newOrientation = newConfig.orientation
                if (newOrientation != orientation) {
                    LogUtil.debug(
                        TAG,
                        "onConfigChange newOrientation=${newOrientation}, orientation=$orientation"
                    )
                    orientation = newOrientation
                    isNeedReCreate = true
                }

                if (uiMode != newConfig.uiMode) {
                    uiMode = newConfig.uiMode
                    isNeedReCreate = true
                }
                // 重建弹窗
                if (isNeedReCreate) {
                    recreateDialog()
                }
            }
        }
    }

    /**
     * 重新创建弹窗
     */
    fun recreateDialog() {
        // Rebuilds only while the dialog is showing and the context is an Activity that is neither
        // finishing nor destroyed; with any other context nothing happens and the old dialog stays
        // as it is.
        dialog?.run {
            LogUtil.debug(TAG, "recreateDialog [$isShowing, ${this@InstallConfirmDialog.context is Activity}]")
            if (isShowing && this@InstallConfirmDialog.context is Activity &&
                !(this@InstallConfirmDialog.context as Activity).isFinishing &&
                !(this@InstallConfirmDialog.context as Activity).isDestroyed
            ) {
                LogUtil.debug(TAG, "$request, $dialogCallback")
                // The dismiss listener is removed first so this planned dismissal does not run
                // DismissResetListener before the replacement is shown.
                setOnDismissListener(null)
                dismiss()
                // The replacement uses the stored isUpdate, fileSize, caller and, through
                // showDialog, estimatedTime, but it reads the network again, so its title and
                // message can differ from the dismissed dialog. If request or dialogCallback is
                // null, the old dialog stays dismissed with nothing in its place.
                request?.let { request ->
                    dialogCallback?.let { callback ->
                        showDialog(
                            isUpdate,
                            fileSize,
                            request,
                            caller,
                            callback
                        )
                    }
                }
            }
        }
    }
}
