/*
 * Shows the AI service platform settings screen, with a global switch, a WLAN auto-update switch,
 * a plugin update-check entry, and privacy and open-source links, all backed by
 * RensaLiaSettingViewModel. Both switches use SettingsDataStore2, so the preference framework
 * reads their values from the view model's flows and writes changes through its setters.
 * Collectors started in onCreateView push flow updates back onto the switches, the group category,
 * the loading view and the status text. onCreate and onResume register the host activity with
 * UIController and call initData. Turning on WLAN updates is held back behind the privacy dialog
 * while authorization is still needed.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.HighlightablePreferenceFragment
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleableRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.recyclerview.widget.RecyclerView
import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView
import com.garberex.appcompat.preference.COUIJumpPreference
import com.garberex.appcompat.preference.COUIPreferenceCategory
import com.garberex.appcompat.preference.COUISwitchPreference
import com.garberex.appcompat.progressbar.COUILottieLoadingView
import com.heytap.mspsdk.util.SdkUtils
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.BaseSettingsActivity
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.runOnMain
import com.oplus.rensalia.settings.common.CustomCOUIPreference
import com.oplus.rensalia.settings.common.UIController
import com.oplus.rensalia.settings.viewmodel.RensaLiaSettingViewModel
import com.support.appcompat.R.attr
import kotlinx.coroutines.launch

/**
 * Implements OnPreferenceChangeListener only for the WLAN switch; the other preferences get their
 * own listeners in onCreateView.
 */
class AiServicePlatformFragment : HighlightablePreferenceFragment(), Preference.OnPreferenceChangeListener {

    companion object {
        private const val TAG = "AiServicePlatformFragment"

        /**
         * Reports a WLAN auto-download switch change through UIController.track, sending "1" for
         * on or "0" for off, plus the current epoch milliseconds as a string; onPreferenceChange
         * calls it only for changes it accepts.
         */
        fun trackWlanSwitch(switchState: Boolean) {
            UIController.track(
                "ai_settings",
                "wlan_auto_download_switch",
                hashMapOf(
                    "switch" to if (switchState) "1" else "0",
                    "timestamp" to System.currentTimeMillis().toString()
                )
            )
        }

        /**
         * Suspends for as long as uiState keeps emitting, so it must run in its own coroutine; it
         * sits in the companion and takes the fragment explicitly, yet can still reach the
         * fragment's private members.
         */
        private suspend fun updateRensaLiaSettingsStatus(
            fragment: AiServicePlatformFragment,
            viewModel: RensaLiaSettingViewModel
        ) {
            viewModel.uiState.collect { settingsState ->
                AppLogger.info(
                    TAG,
                    "isLoading ${fragment.isLoading} status [downloadState: ${settingsState.downloadState}, progress: ${settingsState.progress} ,checkState: ${settingsState.checkState}]"
                )
                // downloadState doubles as the loading flag, so isLoading mirrors it;
                // PluginUpdateCheckListener reads isLoading to skip starting a new check.
                fragment.updateLoadingStatus(settingsState.downloadState)
                // The up-to-date text and the plugin update entry appear only when a check has
                // finished and no download runs; e.g. checkState true with downloadState false
                // shows them, while downloadState true hides the entry even after a check.
                if (settingsState.checkState && !settingsState.downloadState) {
                    // Index 1 selects couiColorSecondNeutral from colorAttrs.
                    fragment.updateCheckStatusUI(com.oplus.ai.settingsui.R.string.ai_settings_status_up_to_date, 1)
                    fragment.pluginUpdatePreference?.isVisible = true
                } else {
                    fragment.pluginUpdatePreference?.isVisible = false
                }
            }
        }
    }

    override fun getTitle(): String {
        return requireActivity().title.toString()
    }

    /**
     * Cast on first use; the host must be a BaseSettingsActivity or the cast throws
     * ClassCastException, and onCreate reads it first, so an incompatible host fails at once.
     */
    val currentActivity by lazy { activity as BaseSettingsActivity }

    /**
     * Built on first access from the application and owned by this fragment instance;
     * SettingsDataStore2 and PluginUpdateCheckListener work on this same instance.
     */
    val viewModel by lazy { RensaLiaSettingViewModel(requireActivity().application) }

    // header
    var statusTextView: TextView? = null
    /**
     * Order matters: updateCheckStatusUI indexes this array, 0 for the primary text color and 1
     * for the secondary neutral color.
     */
    private val colorAttrs = intArrayOf(
        attr.couiColorPrimaryText,
        attr.couiColorSecondNeutral
    )
    /**
     * Lazy, so it is only created when onCreateView attaches it to the switches.
     */
    private val dataStore by lazy { SettingsDataStore2() }

    // switch
    private var globalControlPreference: COUISwitchPreference? = null
    private var groupSwitchCategory: COUIPreferenceCategory? = null
    private var wlanUpdatePreference: COUISwitchPreference? = null

    // update settings
    private var pluginUpdatePreference: CustomCOUIPreference? = null

    /**
     * Assigned from outside this class; while null, updateLoadingStatus skips the visibility
     * change.
     */
    var loadingView: COUILottieLoadingView? = null
    /**
     * Written only on the main thread by updateLoadingStatus, holding the last downloadState seen.
     */
    var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers the activity as owner and UI context before anything else touches
        // UIController; onDestroy clears the context again.
        UIController.setCurrentOwner(currentActivity)
        UIController.setUIContext(currentActivity, currentActivity)

        // Called here and again on every onResume, so view-model data is reloaded each time the
        // screen returns to the foreground.
        viewModel.initData()
        AppLogger.info(TAG, "OnCreate")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes null to drop the context set in onCreate.
        UIController.setUIContext(currentActivity, null)
    }

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        AppLogger.info(TAG, "onCreatePreferences")
        addPreferencesFromResource(R.xml.fragment_ai_service_platform)

        // Checked on every preference creation, so the privacy dialog reappears each time the
        // fragment is recreated while authorization is still needed.
        if (UIController.isNeedApplyPrivacy(currentActivity)) {
            UIController.showPrivacyDialog(
                currentActivity,
                AiServicePlatformPrivacyCallback(null, this),
                currentActivity.packageName,
                "engine"
            )
        }
    }

    override fun onCreateRecyclerView(
        inflater: LayoutInflater, parent: ViewGroup, savedInstanceState: Bundle?
    ): RecyclerView {
        val recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState)

        // Only the COUI percent-width list is adjusted; any other RecyclerView is returned
        // unchanged.
        if (recyclerView is COUIPercentWidthRecyclerView) {
            val currentRecyclerView = recyclerView as COUIPercentWidthRecyclerView
            currentRecyclerView.setIsParentChildHierarchy(true)
        }
        return recyclerView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Preferences are looked up only after super.onCreateView; a missing key leaves its field
        // null, and updates to it are then skipped.
        val view = super.onCreateView(inflater, container, savedInstanceState)

        globalControlPreference =
            findPreference<COUISwitchPreference>("ai::key::pref::ai_service_global_control")
                ?.apply {
                    // The global switch gets a data store but no change listener, so every toggle
                    // goes straight to the view model.
                    preferenceDataStore = dataStore
                }
        groupSwitchCategory =
            findPreference<COUIPreferenceCategory>("group_switch_control_info")

        wlanUpdatePreference =
            findPreference<COUISwitchPreference>("ai::key::pref::ai_service_auto_update_wlan")?.apply {
                // The listener runs before the data store write, which lets onPreferenceChange
                // veto the toggle.
                onPreferenceChangeListener = this@AiServicePlatformFragment
                preferenceDataStore = dataStore
            }

        // plugin
        pluginUpdatePreference =
            findPreference<CustomCOUIPreference>("ai::key::pref::ai_service_plugin_update_check")?.apply {
                setOnBindViewCallback(AiServicePlatformViewBinder(this@AiServicePlatformFragment))
                onPreferenceClickListener = FragmentPreferenceClickListener(this@AiServicePlatformFragment, 0)
            }

        // category > privacy
        findPreference<COUIJumpPreference>("ai::key::pref::ai_service_privacy")?.onPreferenceClickListener =
            OfflineLargeModelMenuClickListener(this, 0)

        // category > open source statement
        findPreference<COUIJumpPreference>("ai::key::pref::ai_service_open_source")?.onPreferenceClickListener =
            OfflineLargeModelPreferenceClickListener(this, 0)

        // Collectors run only while the view is at least STARTED, are cancelled when it stops and
        // restart on the next start; the three launches run in parallel.
        lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.globalSwitchFlow.collect { value ->
                        AppLogger.info(TAG, "globalSwitchFlow $value")
                        globalControlPreference?.isChecked = value
                        // When the global switch is off, the whole group category is hidden with
                        // it.
                        groupSwitchCategory?.isVisible = value
                    }
                }

                launch {
                    viewModel.wlanUpdateStateFlow.collect { value ->
                        AppLogger.info(TAG, "wlanUpdateFlow $value")
                        wlanUpdatePreference?.isChecked = value
                    }
                }

                launch { updateRensaLiaSettingsStatus(this@AiServicePlatformFragment, viewModel) }
            }
        }

        return view
    }

    override fun onPreferenceChange(
        preference: Preference,
        newValue: Any?
    ): Boolean {
        val key = preference?.key ?: return false
        AppLogger.debug(TAG, "onPreferenceChange: $key=$newValue")

        // Only the WLAN switch registers this listener; any other key is rejected.
        return when (key) {
            "ai::key::pref::ai_service_auto_update_wlan" -> {
                // 如果要打开 WLAN 下自动更新且需要申请隐私授权，我们将显示隐私弹窗
                // 此时返回 false，不改变开关状态
                if (newValue is Boolean && newValue) {
                    // Turning on while authorization is missing shows the dialog and returns
                    // false, so the switch stays off and nothing is stored; turning off never
                    // needs authorization.
                    if (UIController.isNeedApplyPrivacy(currentActivity)) {
                        // A repeated tap returns false without opening a second dialog.
                        if (SdkUtils.isDuplicateClick()) {
                            return false
                        }
                        val packageName = currentActivity.packageName
                        UIController.showPrivacyDialog(
                            currentActivity,
                            AiServicePlatformPrivacyCallback(null, this),
                            packageName,
                            "engine"
                        )
                        return false
                    }
                }

                // Tracks only accepted changes; e.g. turning the switch off sends "0".
                if (newValue is Boolean) {
                    trackWlanSwitch(newValue)
                }
                // True lets the switch flip and SettingsDataStore2.putBoolean store the new value.
                true
            }

            else -> false
        }
    }

    @SuppressLint("RepeatOnLifecycleWrongUsage")
    override fun onResume() {
        super.onResume()
        AppLogger.debug(TAG, "onResume")
        UIController.setCurrentOwner(currentActivity)
        UIController.onConfigChanged(currentActivity)
        // Calls initData again so the flows are reloaded on every resume, not only on creation.
        viewModel.initData()
    }

    private fun updateCheckStatusUI(@StringRes resId: Int, @StyleableRes colorIndex: Int) {
        // Posted to the main thread because the caller runs inside the uiState collector.
        runOnMain {
            statusTextView?.run {
                text = currentActivity.getString(resId)
                // Colors come from the activity theme; getColor falls back to 0 if the attribute
                // is missing, and the array is recycled straight after the read.
                val typedArray = currentActivity.obtainStyledAttributes(colorAttrs)
                setTextColor(typedArray.getColor(colorIndex, 0))
                typedArray.recycle()
            }
        }
    }

    private fun updateLoadingStatus(loading: Boolean) {
        runOnMain {
            AppLogger.info(TAG, "updateLoadingStatus: $isLoading  $loading")
            isLoading = loading
            loadingView?.visibility = if (loading) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Persists the two switches through the view model instead of shared preferences: reads return
     * the current flow value and ignore defValue, and writes call the matching setter.
     */
    inner class SettingsDataStore2 : PreferenceDataStore() {
        override fun getBoolean(key: String?, defValue: Boolean): Boolean {
            AppLogger.info(TAG, "getBoolean [$key - $defValue]")
            return when (key) {
                "ai::key::pref::ai_service_auto_update_wlan" -> {
                    viewModel.wlanUpdateStateFlow.value
                }

                "ai::key::pref::ai_service_global_control" -> {
                    viewModel.globalSwitchFlow.value
                }

                else -> {
                    // Unknown keys read as false.
                    false
                }
            }
        }

        override fun putBoolean(key: String?, value: Boolean) {
            AppLogger.info(TAG, "putBoolean [$key - $value]")
            // Writes for unknown keys are ignored.
            when (key) {
                "ai::key::pref::ai_service_auto_update_wlan" -> {
                    viewModel.setWlanAutoDownloadStatus(value)
                }

                "ai::key::pref::ai_service_global_control" -> {
                    viewModel.setGlobalSwitchStatus(value)
                }
            }
        }
    }
}
