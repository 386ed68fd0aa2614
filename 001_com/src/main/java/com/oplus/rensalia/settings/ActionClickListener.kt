package com.oplus.rensalia.settings

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.ui.util.DialogUtils
import com.oplus.rensalia.base.utils.LogUtil

/**
 * Click actions by [type]. 2: the withdraw button of the withdraw-consent dialog on [host], which
 * takes the privacy agreement back and tells the dialog's listener that the withdrawal was agreed.
 */
class ActionClickListener(private val host: Any, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (type) {
            2 -> {
                val activity = host as FragmentActivity
                LogUtil.debug("UserPrivacyHelper", "showWithdrawAlert onExitButtonClick")
                val dialogInfo = DialogUtils.getDialogInfo(activity, 2003)
                DialogUtils.dismiss(activity, 2003)
                SwitchCompat.getSettingsStore().putBoolean("ai::settings::user_privacy_agreed", false)
                reportPrivacyAgreed(false)
                SwitchCompat.setSwitch(activity, false)
                dialogInfo?.userPrivacyCallBack?.onPrivacyAgreed(true)
            }
        }
    }
}
