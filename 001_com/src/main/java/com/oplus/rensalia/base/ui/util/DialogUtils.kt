/*
 * Routes dialog requests to the DialogManager registered for a lifecycle owner. Activities are
 * their own key. Fragments use their viewLifecycleOwner, so their dialogs are torn down when the
 * fragment's view is destroyed. getDialogInfo and dismiss map the owner the same way, so they find
 * only entries created through showDialog for the same owner.
 */
package com.oplus.rensalia.base.ui.util

import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.oplus.rensalia.base.utils.LogUtil

object DialogUtils {
    private const val TAG = "DialogManager"

    @JvmOverloads
    @JvmStatic
    fun showDialog(owner: LifecycleOwner, factory: DialogFactory, dialogId: Int, vararg args: Any?) {
        when (owner) {
            is ComponentActivity -> {
                LogUtil.debug(TAG, "show dialogID: $dialogId ComponentActivity: $owner")
                // getOrPut creates one manager per activity. forceRecreate is always true, so a
                // stored dialog with this id that is not showing gets replaced; the result of show
                // is discarded.
                DialogManager.map
                    .getOrPut(owner) { DialogManager(owner, owner) }
                    .let { dialogManager ->
                        DialogManager.show(
                            dialogManager,
                            dialogId,
                            { activity: ComponentActivity->factory.create(activity, *args)},
                            true
                        )
                    }
            }
            is Fragment ->
                owner.activity?.let {
                    // Reached only when the fragment is attached to an activity; otherwise the
                    // call does nothing and logs nothing.
                    LogUtil.debug(TAG, "show dialogID: $dialogId Fragment: $owner")
                    // viewLifecycleOwner throws IllegalStateException if the fragment's view does
                    // not exist, so this must run while the view is alive.
                    val ownerTmp = owner.viewLifecycleOwner
                    DialogManager.map
                        .getOrPut(ownerTmp) { DialogManager(it, ownerTmp) }
                        .let { dialogManager ->
                            DialogManager.show(
                                dialogManager,
                                dialogId,
                                { activity: ComponentActivity->factory.create(activity, *args)},
                                true
                            )
                        }
                }
            else -> LogUtil.error(TAG, "show dialogID: $dialogId owner: $owner not support")
        }
    }

    /** 获取对应弹窗的信息 */
    @JvmStatic
    fun getDialogInfo(owner: LifecycleOwner, dialogId: Int): DialogInfo? {
        val ownerTmp = if (owner is Fragment) owner.viewLifecycleOwner else owner
        return DialogManager.map[ownerTmp]?.dialogInfos?.get(dialogId)
    }

    /** 隐藏dialog id为 [dialogId] 的弹窗 */
    @JvmStatic
    fun dismiss(owner: LifecycleOwner, dialogId: Int) {
        val ownerTmp = if (owner is Fragment) owner.viewLifecycleOwner else owner
        // Any missing manager, entry or dialog makes this a no-op, and the entry stays in the
        // table after dismissal.
        DialogManager.map[ownerTmp]?.dialogInfos?.get(dialogId)?.dialog?.apply {
            LogUtil.debug(TAG, "dismiss dialogID: $dialogId")
            if (this is AlertDialog) {
                dismiss()
            } else {
                dismiss()
            }
        }
    }
}
