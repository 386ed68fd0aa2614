/*
 * Shows the user privacy alert for a caller and sends the switch result back through a binder
 * callback. initialize reads the fragment arguments, wraps any binder as IAICallback and passes
 * the values to showUserPrivacyAlertWithActivity. It runs in onCreate, and again after a
 * configuration change once the old dialog is closed. callSwitch sends the status and error code
 * to the stored callback, and onDestroy clears that callback so later calls send nothing.
 */
package com.oplus.aiunit.settings

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.toolkits.IAICallback
import app.privacy.PrivacyWithdrawCallback
import com.oplus.rensalia.settings.finishAlertDialog
import com.oplus.rensalia.settings.showUserPrivacyAlertWithActivity

class UserPrivacyFragment : Fragment() {
    var callback: IAICallback? = null

    private val TAG = "UserPrivacyFragment"

    private fun initialize() {
        LogUtil.debug(TAG, "init")
        val arguments = arguments
        val innerCallback = arguments?.getBinder("ai::key::ai_callback")
        val iaiCallback = if (innerCallback != null) IAICallback.Stub.asInterface(innerCallback) else null
        callback = iaiCallback
        // A withdraw callback is created only when a binder was supplied in the arguments.
        val privacyWithdrawCallback = if (iaiCallback != null) PrivacyWithdrawCallback(this) else null
        var load = arguments?.getBoolean("ai::key_privacy_load", false) ?: false
        // load ends up true if either the privacy-load flag or the settings-guide flag is set.
        load = if (!load) (arguments?.getBoolean("ai::key::settings_guide_enable", false) ?: false) else load
        val packageName = arguments?.getString("package::package_name")
        // A missing scene name falls back to "app_call".
        val scene = arguments?.getString("package::scene_name", null) ?: "app_call"
        // disableToast is null only when there are no arguments; that case and a missing key both
        // end up as true.
        val disableToast = arguments?.getBoolean("ai::key::disable_toast", true)
        // When no activity is attached, no alert is shown.
        activity?.let {
            showUserPrivacyAlertWithActivity(
                activity = it,
                finishActivityWhenDismiss = true,
                caller = packageName,
                scene = scene,
                configLoad = load,
                disableToast = disableToast ?: true,
                remoteCallback = privacyWithdrawCallback
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug(TAG, "onCreate")
        initialize()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activity?.let {
            // Closes the current alert before initialize shows a new one for the new
            // configuration.
            finishAlertDialog(it, 2001)
            initialize()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.debug(TAG, "onDestroy")
        callback = null
    }

    companion object {
        internal fun callSwitch(fragment: UserPrivacyFragment, status: Int, errorCode: Int) {
            // Any exception from the remote onCall is logged and not rethrown.
            runCatching {
                fragment.callback?.let {
                    val bundle = Bundle()
                    bundle.putInt("package::error_code", errorCode)
                    bundle.putInt("ai::key::settings_callback_type", 0)
                    bundle.putInt("ai::key::settings_status", status)
                    it.onCall(bundle)
                }
            }.onFailure {
                LogUtil.error("UserPrivacyFragment", "callSwitch: ${it.message}")
            }
        }
    }
}
