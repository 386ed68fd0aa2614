/*
 * Turns a progress-button click and update-check results into UI actions on one untyped host. The
 * button handler needs the host to be a ComponentActivity. It dismisses dialog 2003 and then tells
 * that dialog's privacy callback that the user did not agree. The listener methods need the host
 * to be a UserPrivacyFragment. They pass status and error code to callSwitch, or send a UI-status
 * Bundle to the fragment's callback.
 */
package app.privacy

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.oplus.rensalia.base.ui.util.DialogInfo
import com.oplus.rensalia.base.ui.util.DialogUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.settings.UserPrivacyFragment
import com.oplus.rensalia.settings.widget.CustomProgressButton
import app.dialog.ProgressButtonStyler
import listener.CheckUpdateListener

// Handles the withdraw alert's bottom button and forwards switch/UI status to the privacy fragment
class PrivacyWithdrawCallback(val host: Any) : ProgressButtonStyler, CheckUpdateListener {
    /**
     * Stores a copy of the array as the host, so later changes to the caller's array do not reach
     * this object.
     */
    constructor(bytes: ByteArray) : this(bytes.copyOf() as Any)

    override fun applyProgressStyle(button: CustomProgressButton) {
        LogUtil.debug("UserPrivacyHelper", "showWithdrawAlert onBottomButtonClick")
        // The dialog is dismissed first, and its info is then looked up with the same host and id.
        DialogUtils.dismiss(host as ComponentActivity, 2003)
        val dialogInfo: DialogInfo? = DialogUtils.getDialogInfo(host, 2003)
        // If there is no dialog info or no privacy callback, nothing is reported.
        dialogInfo?.userPrivacyCallBack?.onPrivacyAgreed(false)
    }

    override fun onError(errorCode: Int) {
        // Errors are always sent with switch status 0 and the given code.
        UserPrivacyFragment.callSwitch(host as UserPrivacyFragment, 0, errorCode)
    }

    override fun onSwitch(status: Int) {
        UserPrivacyFragment.callSwitch(host as UserPrivacyFragment, status, ErrorCode.kErrorNone.value())
    }

    override fun onUI(status: Int) {
        val fragment = host as UserPrivacyFragment
        // If the fragment has no callback, no Bundle is sent. Any exception from onCall is logged
        // rather than thrown.
        runCatching {
            fragment.callback?.let {
                val bundle = Bundle()
                bundle.putInt("package::error_code", ErrorCode.kErrorNone.value())
                // Type 1 marks the Bundle as a UI-status callback, with the status under the next
                // key.
                bundle.putInt("ai::key::settings_callback_type", 1)
                bundle.putInt("ai::key::settings_ui_status", status)
                it.onCall(bundle)
            }
        }.exceptionOrNull()?.let {
            LogUtil.error("UserPrivacyFragment", "callUI: ${it.message}")
        }
    }
}
