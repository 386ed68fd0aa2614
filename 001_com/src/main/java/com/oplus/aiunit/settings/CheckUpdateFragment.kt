/*
 * Runs an app update check when the fragment is created and again on each configuration change,
 * driven by options in its arguments. checkUpdate first applies a rate limit stored in
 * CommonUnitStore, then either reports back through a RemoteCallback wrapping the caller's
 * IAICallback binder and finishes, or dispatches an UpdateEvent with a CheckUpdateUpdateListener
 * through the Koin EventScheduler. With the guide enabled a progress dialog under id 2002 is
 * posted after 500 ms and a 15-second timeout dismisses it; otherwise the activity finishes right
 * after dispatching.
 */
package com.oplus.aiunit.settings

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.ui.util.DialogUtils
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.dratelin.EventScheduler
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.aiunit.toolkits.IAICallback
import dratelin.event.UpdateEvent
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import com.oplus.rensalia.settings.CheckUpdateUpdateListener
import com.oplus.rensalia.settings.finishAlertDialog
import com.oplus.rensalia.settings.mainHandler

class CheckUpdateFragment : Fragment() {

    companion object

    /**
     * Last posted timeout, kept so a rerun of checkUpdate removes it from mainHandler before
     * posting a new one.
     */
    private var timeoutRunnable: Runnable? = null

    fun checkUpdate() {
        val callbackBinder = arguments?.getBinder("ai::key::ai_callback")
        // Null when no binder was passed or asInterface yields null; every later callback call is
        // then skipped through ?..
        val remoteCallback = callbackBinder?.let {
            val callback = IAICallback.Stub.asInterface(it) ?: return@let null
            RemoteCallback().apply {
                this.callback = callback
            }
        }
        val activity = requireActivity()
        val packageName: String? = arguments?.getString("package::package_name")
        val isGuideEnable = arguments?.getBoolean("ai::key::settings_guide_enable", false) ?: false
        val isDisableToast = arguments?.getBoolean("ai::key::disable_toast", true) ?: true
        LogUtil.debug("CheckUpdateFragment", "remoteCallback = $remoteCallback")
        val activityScope = activity.lifecycleScope
        LogUtil.debug("UserPrivacyHelper", "checkUpdate")

        // Checks are limited per day and to one per hour once a check has run
        val limitDisabled = CommonUnitStore.isOtaTypeChange() || CommonUnitStore.isOtaVersionChange()
        val limitExempt = CommonUnitStore.isRegionChange()
        val hasUpdateTimestamp = CommonUnitStore.getConfigUpdateSuccessTime() > 0L
        // The limit applies only with no OTA type, version or region change flagged, a recorded
        // config success time, and a hysteresis timestamp at most 86400000 ms old; otherwise the
        // check is allowed.
        val checkAllowed = if (!limitDisabled && !limitExempt && hasUpdateTimestamp &&
            System.currentTimeMillis() -
            CommonUnitStore.commonRW.getLong("app_check_update_time_hysteresis", 0L) <= 86400000L
        ) {
            val interval =
                System.currentTimeMillis() - CommonUnitStore.commonRW.getLong("app_check_update_time", 0L)
            // Example: state true and the last check 1800000 ms ago is below 3600000, so the check
            // is refused.
            if (CommonUnitStore.commonRW.getBoolean("app_check_update_state", false) && interval < 3600000L) {
                LogUtil.debug("CommonDataStore", "isAppCheckUpdateAllow interval < 1h")
                false
            } else {
                val checkCount = CommonUnitStore.commonRW.getInt("app_check_update_num", 0)
                // With no update config the maximum is 0, so every check is refused here.
                checkCount < (CommonUnitStore.getUpdateConfig(activity)?.maxAppCheckUpdateOneDay ?: 0)
            }
        } else {
            true
        }
        if (!checkAllowed) {
            // A refused check reports status 1 with no error, then finishes the activity on the
            // main scope.
            remoteCallback?.onSwitch(1)
            MainThreadScope.MAIN.launch {
                activity.finish()
            }
            return
        }

        if (!NetworkUtil.isNetworkAvailable(activity)) {
            if (isGuideEnable) {
                MainThreadScope.MAIN.launch {
                    runCatching { activity.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS)) }
                }
            }
            remoteCallback?.sendCallback(0, ErrorCode.kErrorNoInternet.value())
            MainThreadScope.MAIN.launch {
                activity.finish()
            }
        } else {
            // Reset so that a dismiss before checkComplete is set again makes DismissListener send
            // an error.
            DialogUtils.getDialogInfo(activity, 2002)?.checkComplete = false
            val listener = CheckUpdateUpdateListener(activity, remoteCallback, activityScope)
            val dialogInfo = DialogUtils.getDialogInfo(activity, 2002)
            val dialog = dialogInfo?.dialog
            if (isGuideEnable && dialog == null) {
                mainHandler.postDelayed(ShowProgressRunnable(activity, remoteCallback, packageName, isDisableToast), 500L)
            }
            // Set true only by the timeout runnable below; DismissListener then picks error 126
            // instead of 119.
            dialogInfo?.checkTimeout = false
            // Stop waiting for the check result after 15 seconds
            timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
            val runnable = Runnable {
                DialogUtils.getDialogInfo(activity, 2002)?.checkTimeout = true
                DialogUtils.dismiss(activity, 2002)
            }
            timeoutRunnable = runnable
            mainHandler.postDelayed(runnable, 15000L)
            val scheduler = KoinJavaComponent.getKoin().get<EventScheduler>()
            val event = UpdateEvent(EventId.APP_CHECK_UPDATE, listener)
            // Prefers the dialog's recorded caller, then the package name argument, then an empty
            // string.
            event.appCaller = dialogInfo?.caller ?: packageName ?: ""
            scheduler.dispatchEvent(event)
            if (!isGuideEnable) {
                // Also drops the timeout just posted, since no dialog is shown in this case.
                mainHandler.removeCallbacksAndMessages(null)
                activity.finish()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val activity = activity ?: return
        finishAlertDialog(activity, 2002)
        this.checkUpdate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug("CheckUpdateFragment", "onCreate")
        this.checkUpdate()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.debug("CheckUpdateFragment", "onDestroy")
    }
}
