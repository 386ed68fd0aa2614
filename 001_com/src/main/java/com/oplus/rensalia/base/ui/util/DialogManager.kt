/*
 * Keeps, for each lifecycle owner, a table of DialogInfo keyed by dialog id, and tears that table
 * down when the owner is destroyed. Each manager registers itself as an observer in init and is
 * stored in the companion's WeakHashMap under its owner, where DialogUtils creates and finds it.
 * show stores the info from a provider and reports whether its dialog is ready to display.
 * onDestroy dismisses showing dialogs, clears the table and drops the map entry, so a later
 * request for the same owner builds a new manager.
 */
package com.oplus.rensalia.base.ui.util

import android.app.Dialog
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.oplus.rensalia.base.utils.LogUtil
import java.util.WeakHashMap

/** 弹窗管理类，用于管理弹窗，防止在生命周期变化导致弹窗的泄漏。 */
internal class DialogManager constructor(context: ComponentActivity, owner: LifecycleOwner) :
    LifecycleObserver, DefaultLifecycleObserver {
    /**
     * Entries stay here after a dialog is dismissed elsewhere; only onDestroy or a forced recreate
     * removes them.
     */
    val dialogInfos: HashMap<Int, DialogInfo?> = HashMap()
    /**
     * Passed to dialog providers; for a fragment this is the host activity, while the lifecycle
     * comes from the separate owner.
     */
    private val activity = context

    override fun onCreate(owner: LifecycleOwner) {
        LogUtil.debug(
            TAG,
            "DialogManager($this) onCreate, owner: $owner  sDialogManagerMap size: ${map.size}"
        )
    }

    /**
     * 当 [owner] 生命周期走到 onDestroy 时，关闭所有正在显示的弹窗，释放相关资源。
     */
    override fun onDestroy(owner: LifecycleOwner) {
        LogUtil.debug(TAG, "DialogManager($this) onDestroy, owner: $owner")

        // Stops further callbacks before the table is emptied.
        owner.lifecycle.removeObserver(this)
        // Only dialogs still on screen are dismissed; the rest are simply dropped by clear.
        dialogInfos.values.filter { it?.dialog?.isShowing == true }.forEach {
            dismissDialog(it)
        }
        dialogInfos.clear()
        map.remove(owner)

        LogUtil.debug(TAG, "sDialogManagerMap size: ${map.size}")
    }

    /** 移出对应的弹出内容 */
    private fun dismissDialog(dialogInfo: DialogInfo?) {
        LogUtil.debug(TAG, "dialogInfo = $dialogInfo")
        val dialog = dialogInfo?.dialog
        dialog?.dismiss()
        LogUtil.debug(TAG, "$dialog dismiss")
        // Resets these fields to their constructor defaults, dropping references to the dialog and
        // callbacks even if a caller still holds this DialogInfo.
        if (dialogInfo != null) {
            dialogInfo.dialog = null
            dialogInfo.userPrivacyCallBack = null
            dialogInfo.remoteCallback = null
            dialogInfo.checkComplete = false
            dialogInfo.checkTimeout = false
            dialogInfo.finishActivityWhenDismiss = false
            dialogInfo.caller = null
            dialogInfo.scene = null
            dialogInfo.configLoad = false
            dialogInfo.disableToast = true
            dialogInfo.showTms = 0L
        }
    }

    companion object {
        private const val TAG = "DialogManager"

        /**
         * Weak keys let owners be collected without this map keeping them alive.
         */
        val map: WeakHashMap<LifecycleOwner, DialogManager> = WeakHashMap()

        /**
         * [dialogProvider] 提供的弹窗信息提交到 [dialogInfos] 中，防止 [Dialog.show]
         * 过程发生生命周期变化导致泄露问题。当传入 [forceRecreate] 为 true
         * 时，对指定弹窗重新创建
         */
        fun show(
            dialogManager: DialogManager,
            dialogId: Int,
            dialogProvider: (ComponentActivity) -> DialogInfo?,
            forceRecreate: Boolean
        ): Boolean {
            // A dialog already on screen is left as is and the provider is not called.
            if (dialogManager.dialogInfos[dialogId]?.dialog?.isShowing == true) {
                LogUtil.debug(TAG, "show dialogID: $dialogId, is showing")
                return true
            }

            LogUtil.debug(
                TAG,
                "show dialogID: $dialogId forceRecreate: $forceRecreate isExist:${
                    dialogManager.dialogInfos.containsKey(dialogId)
                }"
            )

            // Dismisses and removes the stored entry only when it holds a dialog; an entry without
            // one stays until it is overwritten below.
            if (forceRecreate) {
                dialogManager.dialogInfos[dialogId]?.let {
                    it.dialog?.let { dialog ->
                        dialog.dismiss()
                        dialogManager.dialogInfos.remove(dialogId)
                    }
                }
            }

            val activity = dialogManager.activity
            val dialogInfo = dialogProvider(activity)
            // A dialog already stored under this id wins over the newly created one; after a
            // forced recreate the stored entry is gone, so the new dialog is used.
            val dialog = dialogManager.dialogInfos[dialogId]?.dialog ?: dialogInfo?.dialog
            // A null result from the provider returns false and leaves the table unchanged.
            dialogInfo?.let { dialogManager.dialogInfos[dialogId] = it } ?: return false
            LogUtil.debug(TAG, "show dialogID: $dialog")
            dialogManager.dialogInfos[dialogId]?.showTms = System.currentTimeMillis()

            // Returns false when there is no dialog, it is already showing, or the activity is
            // finishing or destroyed; the info stays stored with showTms set.
            if (dialog?.isShowing != false || activity.isFinishing || activity.isDestroyed) {
                return false
            }

            LogUtil.debug(TAG, "show dialogID: $dialogId dialog: $dialog, begin show")
            // Returns true without calling show on the dialog.
            return true
        }
    }

    init {
        // Registering here means a lifecycle already past CREATED delivers onCreate to this
        // observer at once.
        owner.lifecycle.addObserver(this)
        LogUtil.debug(
            TAG,
            "DialogManager($this) create $context"
        )
    }
}
