/*
 * Preference screen listing local AI features plus an automatic model download switch. Each
 * feature entry opens AIGCDetailActivity with its title and unit name in a bundle, under the keys
 * that activity reads. An entry is hidden when AISettings does not report the matching unit as
 * supported. The switch reads and writes its state through AutoDownloadDataStore, which forwards
 * to UIController. onPreferenceChange first decides whether a change may go through, and holds
 * back enabling until privacy terms are agreed.
 */
package com.oplus.aiunit.settings

import com.oplus.rensalia.settings.AIGCDetailDownloadCallback
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import com.garberex.appcompat.preference.COUIJumpPreference
import com.garberex.appcompat.preference.COUISwitchPreference
import com.heytap.mspsdk.util.SdkUtils
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.compat.RensaLiaOwnerStatus
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.PackageUtil
import com.oplus.rensalia.settings.common.UIController
import com.oplus.aiunit.toolkits.AISettings

class AIGCHomeFragment : BasePreferenceFragment(), Preference.OnPreferenceChangeListener {
    /**
     * Assigned in onCreateView; null if the preference resource lacks the key.
     */
    var autoDownloadPreference: COUISwitchPreference? = null
    private var callSummarySupported = false
    private var numMediaAndVoiceSupported = false
    /**
     * Cast on first use, so the fragment relies on being hosted by AIGCHomeActivity.
     */
    private val currentActivity by lazy { activity as AIGCHomeActivity }
    private val dataStore: AutoDownloadDataStore by lazy { AutoDownloadDataStore() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLogger.d("AIGCHomeFragment", "OnCreate")
        addPreferencesFromResource(R.xml.fragment_aigc_home)
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(layoutInflater, container, savedInstanceState)
        activity?.let {
            // Same rules as AIGCDetailActivity: summary metadata must be at least 3, and voice
            // scribe needs metadata of at least 1 plus OS version 35 or later. Both are false when
            // the model check fails or no activity is attached.
            callSummarySupported = if (PackageUtil.isModelAllowed()) {
                PackageUtil.getMetadataInt(it, "global_summary_support")?.let { support -> support >= 3 } ?: false
            } else {
                false
            }

            numMediaAndVoiceSupported = if (PackageUtil.isModelAllowed()) {
                val voiceScribe = PackageUtil.getMetadataInt(it, "support_ai_voiceScribe")
                voiceScribe != null && voiceScribe >= 1 && RensaLiaOwnerStatus.osVersion.value >= 35
            } else {
                false
            }
        }

        // aigc_sdinpainting
        val sdPainting = findPreference<COUIJumpPreference>(KEY_AIGC_SDPAINTING)
        // Click listeners return the result of startAIGCActivity, so a failed launch reports the
        // click as unhandled.
        sdPainting?.setOnPreferenceClickListener { startAIGCActivity(R.string.settings_local_aigc_title, "aigc_sdinpainting") }
        activity?.let {
            if (!AISettings.getSupportedUnits(it).contains("aigc_sdinpainting")) {
                findPreference<COUIJumpPreference>(KEY_AIGC_SDPAINTING)?.isVisible = false
            }
        }

        // aigc_call_summary
        val callSummary = findPreference<COUIJumpPreference>(KEY_AIGC_CALL_SUMMARY)
        callSummary?.setOnPreferenceClickListener {
            // This passes a real title id rather than -1, so the detail page takes the title from
            // the intent instead of choosing a voice title itself.
            startAIGCActivity(R.string.settings_call_summary_title,"aigc_call_summary")
        }
        // Voice scribe support takes precedence over smart voice. With neither, the entry keeps
        // the call summary wording.
        if (numMediaAndVoiceSupported) {
            callSummary?.title = getString(R.string.guide_activity_boot_title_voice_scribe)
            callSummary?.summary = getString(R.string.guide_activity_boot_title_smart_voice_description)
        } else if (callSummarySupported) {
            callSummary?.title = getString(R.string.guide_activity_boot_title_smart_voice)
            callSummary?.summary = getString(R.string.guide_activity_boot_title_smart_voice_description)
        } else {
            callSummary?.title = getString(R.string.guide_activity_boot_title_call_new)
            callSummary?.summary = getString(R.string.settings_local_aigc_summary_call_summary)
        }
        activity?.let {
            if (!AISettings.getSupportedUnits(it).contains("aigc_call_summary")) {
                findPreference<COUIJumpPreference>(KEY_AIGC_CALL_SUMMARY)?.isVisible = false
            }
        }

        // aigc_image_recognition
        val imageRecognition = findPreference<COUIJumpPreference>(KEY_AIGC_IMAGE_RECOGNITION)
        imageRecognition?.setOnPreferenceClickListener { startAIGCActivity(R.string.settings_local_aigc_title, "aigc_image_recognition") }
        activity?.let {
            // Visibility here depends on ai_caption, while the click opens the detail page with
            // aigc_image_recognition.
            if (!AISettings.getSupportedUnits(it).contains("ai_caption")) {
                findPreference<COUIJumpPreference>(KEY_AIGC_IMAGE_RECOGNITION)?.isVisible = false
            }
        }

        // aigc_card_auto_fill
        val cardAutoFill = findPreference<COUIJumpPreference>(KEY_AIGC_CARD_AUTO_FILL)
        cardAutoFill?.setOnPreferenceClickListener { startAIGCActivity(R.string.settings_local_aigc_title, "aigc_card_auto_fill") }
        activity?.let {
            if (!AISettings.getSupportedUnits(it).contains("ai_caption_card")) {
                findPreference<COUIJumpPreference>(KEY_AIGC_CARD_AUTO_FILL)?.isVisible = false
            }
        }

        // aigc auto download
        autoDownloadPreference = findPreference<COUISwitchPreference>(KEY_AIGC_AUTO_DOWNLOAD)?.apply { onPreferenceChangeListener = this@AIGCHomeFragment }
        // A detached fragment shows the switch off. Otherwise the switch is on only when the
        // stored value is exactly 1.
        val isOn = activity?.run { UIController.getLocalLLMAutoDownloadSwitch(-1) == 1 } ?: false
        autoDownloadPreference?.let { if (it is COUISwitchPreference) it.setChecked(isOn) }
        // Once attached, the preference persists through this data store instead of its default
        // storage.
        autoDownloadPreference?.preferenceDataStore = dataStore

        return view
    }

    /**
     * Builds the bundle under the keys AIGCDetailActivity reads and starts that activity. Returns
     * false only when no activity matches the intent; it still returns true when the fragment has
     * no context and nothing is started.
     */
    fun startAIGCActivity(titleId: Int, unitName: String): Boolean {
        val data = Bundle()
        data.putString(KEY_UNIT_NAME, unitName)
        data.putInt(KEY_AIGC_TITLE_ID, titleId)
        val intent = Intent(context, AIGCDetailActivity::class.java)
        intent.putExtra(KEY_ACTIVITY_INTENT_DATA, data)
        try {
            context?.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AppLogger.e("AIGCHomeFragment", "startAIGCActivity $unitName err. ${e.message}")
            return false
        }
        return true
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // Returning false rejects the change, so the switch keeps its old state and nothing is
        // persisted. Non-Boolean values and other keys are rejected.
        val key = preference?.key ?: return false
        val value = newValue as? Boolean ?: return false
        AppLogger.i("AIGCHomeFragment", "onPreferenceChange: $key=$value")
        if (key == KEY_AIGC_AUTO_DOWNLOAD) {
            // Enabling before privacy agreement never goes through here. A duplicate click is
            // dropped; otherwise the privacy dialog is shown with a download callback bound to
            // this fragment. In both cases the switch stays off.
            if (value && !AISettings.isPrivacyAgreed(currentActivity)) {
                if (SdkUtils.isDuplicateClick()) {
                    return false
                }
                UIController.showPrivacyDialog(currentActivity, AIGCDetailDownloadCallback(this), currentActivity.packageName, "llm")
                return false
            }
            // Turning off, or turning on after agreement, is tracked and accepted. The preference
            // then writes the value through AutoDownloadDataStore.putBoolean.
            trackAutoDownloadSwitch(value)
            return true
        }
        return false
    }

    inner class AutoDownloadDataStore : PreferenceDataStore() {
        override fun getBoolean(key: String?, defValue: Boolean): Boolean {
            AppLogger.d("AIGCHomeFragment", "getBoolean [$key, $defValue]")
            // True only for the auto-download key, with the fragment attached and the stored
            // switch equal to 1. Every other key reads false, whatever defValue is.
            return key == KEY_AIGC_AUTO_DOWNLOAD && activity?.let { UIController.getLocalLLMAutoDownloadSwitch(-1) == 1 } ?: false
        }

        override fun putBoolean(key: String?, value: Boolean) {
            AppLogger.d("AIGCHomeFragment", "putBoolean [$key, $value]")
            // Writes for other keys are logged and dropped.
            if (key == KEY_AIGC_AUTO_DOWNLOAD) {
                UIController.setLocalLLMAutoDownloadSwitch(value)
            }
        }
    }

    companion object {
        private const val KEY_AIGC_SDPAINTING = "ai::key::pref::aigc_sdinpainting"
        private const val KEY_AIGC_CALL_SUMMARY = "ai::key::pref::aigc_call_summary"
        private const val KEY_AIGC_IMAGE_RECOGNITION = "ai::key::pref::aigc_image_recognition"
        private const val KEY_AIGC_CARD_AUTO_FILL = "ai::key::pref::aigc_card_auto_fill"
        private const val KEY_AIGC_AUTO_DOWNLOAD = "ai::settings::aigc_auto_download"
        private const val KEY_ACTIVITY_INTENT_DATA = "ai::key::activity_intent_data"
        private const val KEY_AIGC_TITLE_ID = "ai::key::aigc_title_id"
        private const val KEY_UNIT_NAME = "package::unit_name"

        /**
         * 跟踪自动下载变化。
         *
         * @param switchOn 开关是否被打开
         */
        fun trackAutoDownloadSwitch(switchOn: Boolean) {
            // Event payload: switch is 1 for on and 0 for off, with the current time in
            // milliseconds as a string.
            val itemData = HashMap<String, String>().apply {
                set("switch", if (switchOn) "1" else "0")
                set("timestamp", System.currentTimeMillis().toString())
            }
            UIController.track("ai_settings", "llm_auto_download_switch", itemData)
        }
    }
}
