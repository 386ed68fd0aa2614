/*
 * Drives a settings screen for two downloadable model groups, the multimodal scene and the vision
 * scene. Each group has an install row, an update row and per-package use-type menus. Lifecycle
 * callbacks wire the preferences, launch collectors and ask the view model for both scenes' data.
 * Each incoming AIGCDetailData goes through updateMultimodalState or updateVisionState, which
 * repaint buttons and status text by versionState and downloadState and route errCode 1 and 2 to
 * abort and fail handling. Four saved string lists let status text and open error dialogs come
 * back after recreation, and intent extras parsed in onCreate or onResume trigger a pending cancel
 * or retry. The auto download switch reads and writes through an inner PreferenceDataStore backed
 * by UIController.
 */
package com.oplus.rensalia.settings

import com.oplus.aiunit.settings.AIGCHomeActivity
import com.oplus.aiunit.settings.HighlightablePreferenceFragment
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.recyclerview.widget.RecyclerView
import dialog.DialogBuilder
import com.garberex.appcompat.grid.COUIPercentWidthRecyclerView
import com.garberex.appcompat.preference.COUIPreferenceCategory
import com.garberex.appcompat.preference.COUISwitchPreference
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.compat.AiUseTypeRegistry
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.CommonUtils
import com.oplus.ai.ui.base.util.NetworkUtils
import com.oplus.rensalia.settings.common.CustomCOUIMenuPreference
import com.oplus.rensalia.settings.common.CustomCOUIPreference
import com.oplus.rensalia.settings.common.IDialogCallback
import com.oplus.rensalia.settings.common.UIController
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel
import com.oplus.rensalia.settings.viewmodel.OfflineLargeViewModel.Companion.ItemData
import com.oplus.rensalia.settings.widget.DownloadButton
import com.support.appcompat.R.attr
import com.support.appcompat.R.color
import app.dialog.AlertDialogHelper
import app.dialog.CancelClickListener
import app.dialog.ConfirmClickListener
import app.dialog.DismissListener
import kotlinx.coroutines.launch
import app.aigc.data.AIGCDetailData
import app.popup.MenuItemModel
import app.popup.PopupMenu
import scene.PendingSceneUtil

/**
 * Bundle key under which onSaveInstanceState stores sceneName. onCreate treats its presence in the
 * saved state as the sign of a restoration and then skips parsing the intent extras.
 */
private const val SCENE_MULTIMODAL_DIALOG_SHOWING = "ai::key::scene_dialog_showing"

/**
 * Bundle key for downloadAbortScenes, the scenes whose status line restoreDownloadStatus repaints
 * with the abort text.
 */
private const val SCENE_DOWNLOAD_ERROR_ABORT_LIST = "ai::key::scene_download_abort"

/**
 * Bundle key for downloadFailScenes, the scenes whose status line restoreDownloadStatus repaints
 * with the install-failed text.
 */
private const val SCENE_DOWNLOAD_ERROR_FAIL_LIST = "ai::key::scene_download_fail"

/**
 * Bundle key for abortDialogScenes, read back in onCreateView. restoreAbortFailDialogShowing
 * reopens the abort retry dialog for each scene in that list.
 */
private const val SCENE_DOWNLOAD_ERROR_ABORT_DIALOG_SHOWING_LIST = "ai::key::scene_download_abort_dialog_showing"

/**
 * Bundle key for failDialogScenes, read back in onCreateView. restoreAbortFailDialogShowing
 * reopens the install-failed retry dialog for each scene in that list.
 */
private const val SCENE_DOWNLOAD_ERROR_FAIL_DIALOG_SHOWING_LIST = "ai::key::scene_download_fail_dialog_showing"

@Suppress("DEPRECATION")
class OfflineLargeModelFragment : HighlightablePreferenceFragment(), Preference.OnPreferenceChangeListener {
    /**
     * Casts on first access and caches the result. It throws if first read while the fragment has
     * no activity, or when the host is another activity type. Every use of hostActivity goes
     * through it.
     */
    val activityLazy = lazy { activity as AIGCHomeActivity }
    /**
     * An inner-class instance bound to this fragment. It is built on first use in onCreateView,
     * where it is attached to the auto download switch.
     */
    val dataStoreLazy = lazy { SettingsDataStore2() }

    /**
     * Scene whose cancel, uninstall or error check is pending, taken from the intent extras or
     * from saved state. An empty value means none, and onResume reopens flagged dialogs only when
     * it is non-empty.
     */
    var sceneName: String = ""
    /**
     * Set from the intent extras. onResume shows the cancel-install dialog once for it and then
     * clears it.
     */
    var pendingCancelInstall: Boolean = false
    /**
     * Set from the intent extras. onResume acts on it once, either restarting the scene's download
     * or showing the network error dialog, and then clears it.
     */
    var pendingErrorCheck: Boolean = false
    /**
     * True while the uninstall dialog is up. It is saved in the instance state so onResume can
     * reopen the dialog after recreation, and it is reset in onDestroyView and by the dialog's
     * onDismiss.
     */
    var deleteDialogShowing = false
    /**
     * True while the cancel-install dialog is up. It is saved and restored like
     * deleteDialogShowing, and onResume reopens that dialog when it is set.
     */
    var cancelInstallDialogShowing = false
    /**
     * Kept so that a new dialog of the same kind dismisses the old one first, and so onDestroyView
     * can dismiss whatever is open. Each dialog's onDismiss clears its own field.
     */
    var cancelInstallDialog: AlertDialogHelper? = null
    var uninstallDialog: AlertDialogHelper? = null
    var visionCancelInstallDialog: AlertDialogHelper? = null
    /**
     * These two flags are only read in this class, as arguments to buildPreferenceItems, and they
     * start false.
     */
    var multimodalGroupEnabled = false
    var visionGroupEnabled = false
    /**
     * Scenes whose status line shows an abort. A scene's entry is removed from this list and from
     * downloadFailScenes when it reaches downloadState 2, 3 or 4.
     */
    var downloadAbortScenes = ArrayList<String>()
    var downloadFailScenes = ArrayList<String>()
    /**
     * Scenes whose abort or fail retry dialog restoreAbortFailDialogShowing should reopen. Both
     * lists survive recreation through the saved state.
     */
    var abortDialogScenes = ArrayList<String>()
    var failDialogScenes = ArrayList<String>()
    /**
     * Last AIGCDetailData seen for each scene. Null means no state has arrived yet; the update
     * methods use this to detect their first call, and restoreAbortFailDialogShowing waits while
     * either is null.
     */
    var multimodalState: AIGCDetailData? = null
    var visionState: AIGCDetailData? = null
    /**
     * Set as soon as an abort or fail dialog call finds a nonzero download error code in
     * UIController. After that, restoreAbortFailDialogShowing returns without doing anything.
     */
    var errorReported = false

    /**
     * Obtained in onAttach and scoped to the activity. Most calls on it are null-safe or guarded
     * by a null check.
     */
    var viewModel: OfflineLargeViewModel? = null

    // --- Preference controls ---
    var autoDownloadSwitch: COUISwitchPreference? = null
    var llmSwitch: COUISwitchPreference? = null
    var multimodalGroupCategory: COUIPreferenceCategory? = null
    var visionGroupCategory: COUIPreferenceCategory? = null
    var multimodalGroupInfo: CustomCOUIPreference? = null
    /**
     * Status texts and buttons of the group rows. This class only reads and clears them, so each
     * may be null and every access is null-safe; onDestroyView sets them back to null.
     */
    var multimodalStatusView: TextView? = null
    var multimodalButton: DownloadButton? = null
    var multimodalGroupInfoUpdate: CustomCOUIPreference? = null
    var multimodalUpdateView: TextView? = null
    var multimodalUpdateButton: DownloadButton? = null
    /**
     * Use-type menus of the multimodal packages. setMultimodalGroupEnabled and
     * handlePreferenceItems change their enabled and visible state.
     */
    var aiSearchUseType: CustomCOUIMenuPreference? = null
    var voiceScribeUseType: CustomCOUIMenuPreference? = null
    var smartFillUseType: CustomCOUIMenuPreference? = null
    var visionGroupInfo: CustomCOUIPreference? = null
    var multimodalSummaryView: TextView? = null
    var visionStatusView: TextView? = null
    var visionButton: DownloadButton? = null
    var visionGroupInfoUpdate: CustomCOUIPreference? = null
    var visionUpdateView: TextView? = null
    var visionUpdateButton: DownloadButton? = null
    /**
     * Use-type menus of the vision packages. setVisionGroupEnabled and handlePreferenceItems
     * change their enabled and visible state.
     */
    var removeUseType: CustomCOUIMenuPreference? = null
    var fillLightUseType: CustomCOUIMenuPreference? = null

    val hostActivity: AIGCHomeActivity get() = activityLazy.value

    companion object {
        private const val TAG = "OfflineLargeModelFragment"
        private const val LOG_TAG = "RensaLia-UI-OfflineLargeModelFragment"

        /**
         * Scene ids passed to the view model and UIController and stored in the saved lists. Every
         * scene comparison in this class is against one of these two values.
         */
        private const val SCENE_MULTIMODAL = "ai_mllm_all"
        private const val SCENE_VISION = "ai_lvm_all"

        private const val KEY_LLM_SWITCH = "ai::settings::aigc_llm_switch"
        private const val KEY_AUTO_DOWNLOAD = "ai::settings::aigc_auto_download"
        private const val KEY_MULTIMODAL_GROUP_INFO = "ai::settings::multimodal_group_info"
        private const val KEY_MULTIMODAL_GROUP_INFO_UPDATE = "ai::settings::multimodal_group_info_update"
        private const val KEY_VISION_GROUP_INFO = "ai::settings::vision_group_info"
        private const val KEY_VISION_GROUP_INFO_UPDATE = "ai::settings::vision_group_info_update"
        private const val KEY_AI_SEARCH_USE_TYPE = "ai::settings::ai_search_use_type"
        private const val KEY_VOICE_SCRIBE_USE_TYPE = "ai::settings::voice_scribe_use_type"
        private const val KEY_SMART_FILL_USE_TYPE = "ai::settings::smart_fill_use_type"
        private const val KEY_AI_REMOVE_USE_TYPE = "ai::settings::ai_remove_use_type"
        private const val KEY_FILL_LIGHT_USE_TYPE = "ai::settings::fill_light_use_type"

        /**
         * Package names for the use-type menus. Their values are also the keys that
         * handlePreferenceItems looks up in the view model's item list.
         */
        private const val PKG_AI_CAPTION = "ai_caption"
        private const val PKG_VOICE_SCRIBE = "aigc_call_summary"
        private const val PKG_SMART_FILL = "ai_caption_card"
        private const val PKG_SD_INPAINTING = "aigc_sdinpainting"
        private const val PKG_FILL_LIGHT = "fill_light"

        /**
         * Theme attributes read by createUseTypeItem, which asks for the color at index 1, the
         * second attribute.
         */
        @JvmField
        val COLOR_ATTRS = intArrayOf(attr.couiColorPrimary, attr.couiColorSecondNeutral)

        @JvmStatic
        fun reloadScene(fragment: OfflineLargeModelFragment, scene: String) {
            if (!NetworkUtils.isNetworkAvailable(fragment.hostActivity)) {
                fragment.showErrorDialog()
            } else if (scene == SCENE_MULTIMODAL) {
                fragment.viewModel?.startMultimodalDownload(fragment.hostActivity, false)
            } else if (scene == SCENE_VISION) {
                fragment.viewModel?.startVisionDownload(fragment.hostActivity, false)
            }
        }

        fun applyItemState(pref: CustomCOUIMenuPreference?, item: ItemData?) {
            // A null item leaves the preference as it is. applyItemStateOrDisable below differs
            // here: it hides and disables the preference.
            if (item == null || pref == null) return
            pref.isVisible = item.visible
            pref.isEnabled = item.enable
        }

        /** Applies the item state, hiding and disabling the preference when there is no item. */
        fun applyItemStateOrDisable(
            pref: CustomCOUIMenuPreference?,
            item: ItemData?,
        ) {
            pref?.apply {
                isVisible = item?.visible ?: false
                isEnabled = item?.enable ?: false
            }
        }

        /**
         * Reports the switch to UIController.track as "1" or "0", with the current time in
         * milliseconds as a decimal string. It is called only when onPreferenceChange accepts the
         * change.
         */
        fun trackAutoDownloadSwitch(enabled: Boolean) {
            UIController.track(
                "ai_settings", "llm_auto_download_switch", hashMapOf(
                    "switch" to (if (enabled) "1" else "0"),
                    "timestamp" to System.currentTimeMillis().toString(),
                )
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Scoped to the activity, so the fragment and its host share one OfflineLargeViewModel.
        // initData runs on every attach.
        viewModel = ViewModelProvider(requireActivity())[OfflineLargeViewModel::class.java]
        viewModel?.initData()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Points UIController at the host activity before any dialog or preference work. onDestroy
        // clears the UI context again.
        UIController.setCurrentOwner(hostActivity)
        UIController.setUIContext(hostActivity, hostActivity)

        // onSaveInstanceState always writes this key, so any state saved by this fragment counts
        // as a restoration. In that case sceneName and the lists are read back in onCreateView
        // instead of coming from the intent.
        val restoring = savedInstanceState != null && savedInstanceState.containsKey(SCENE_MULTIMODAL_DIALOG_SHOWING)
        if (restoring) {
            Log.d(LOG_TAG, "skip parsing extras info due to state restoration")
        } else {
            // Takes first as the scene name, second as the cancel-install flag and third as the
            // error-check flag. Clearing fromNewIntent keeps onResume from parsing the same extras
            // a second time.
            val extras = hostActivity.parseIntentExtras()
            sceneName = extras.first
            pendingCancelInstall = extras.second
            pendingErrorCheck = extras.third
            hostActivity.fromNewIntent = false
            Log.d(LOG_TAG, "parse extras info $extras")
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        AppLogger.logInfo(TAG, "onCreatePreferences")
        addPreferencesFromResource(R.xml.fragment_offline_large_model)
    }

    override fun onCreateRecyclerView(inflater: LayoutInflater, parent: ViewGroup, state: Bundle?): RecyclerView {
        val rv: RecyclerView = super.onCreateRecyclerView(inflater, parent, state)
        // Only the percent-width list type gets the parent-child flag; any other RecyclerView is
        // returned unchanged.
        if (rv is COUIPercentWidthRecyclerView) {
            rv.setIsParentChildHierarchy(true)
        }
        return rv
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AppLogger.logDebug(TAG, "onCreateView")
        val v = super.onCreateView(inflater, container, savedInstanceState)
        // Restores what onSaveInstanceState wrote before anything below reads it, so
        // restoreDownloadStatus at the end sees the saved lists. A list missing from the bundle
        // falls back to an empty one.
        if (savedInstanceState != null) {
            deleteDialogShowing = savedInstanceState.getBoolean("ai::key::delete_dialog_showing", false)
            cancelInstallDialogShowing = savedInstanceState.getBoolean("ai::key::cancel_install_dialog_showing", false)
            sceneName = savedInstanceState.getString(SCENE_MULTIMODAL_DIALOG_SHOWING, "")
            downloadAbortScenes = savedInstanceState.getStringArrayList(SCENE_DOWNLOAD_ERROR_ABORT_LIST)
                ?: ArrayList()
            downloadFailScenes = savedInstanceState.getStringArrayList(SCENE_DOWNLOAD_ERROR_FAIL_LIST)
                ?: ArrayList()
            abortDialogScenes = savedInstanceState.getStringArrayList(SCENE_DOWNLOAD_ERROR_ABORT_DIALOG_SHOWING_LIST)
                ?: ArrayList()
            failDialogScenes = savedInstanceState.getStringArrayList(SCENE_DOWNLOAD_ERROR_FAIL_DIALOG_SHOWING_LIST)
                ?: ArrayList()
        }

        AppLogger.logDebug(TAG, "initPreferenceView")

        // Each block is started on the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch {
            GroupDetailCollector(this@OfflineLargeModelFragment).collect()
        }

        UIController.onConfigChanged(hostActivity)
        lifecycleScope.launch {
            llmSettingsRepeatBlock()
        }

        lifecycleScope.launch {
            preferenceRepeatBlock()
        }

        // Both switches report to onPreferenceChange. The auto download switch starts checked only
        // when an activity exists and UIController's stored value is 1; any other value shows it
        // off.
        llmSwitch = findPreference(KEY_LLM_SWITCH)
        llmSwitch?.setOnPreferenceChangeListener(this)
        autoDownloadSwitch = findPreference(KEY_AUTO_DOWNLOAD)
        autoDownloadSwitch?.setOnPreferenceChangeListener(this)
        val autoDownloadOn = activity != null && UIController.getLocalLLMAutoDownloadSwitch(-1) == 1
        autoDownloadSwitch?.setChecked(autoDownloadOn)

        // With this data store set, a change that onPreferenceChange accepts is written through
        // SettingsDataStore2.putBoolean to UIController rather than to shared preferences.
        autoDownloadSwitch?.setPreferenceDataStore(dataStoreLazy.value)

        multimodalGroupCategory = findPreference("multimodal_group_info")
        visionGroupCategory = findPreference("vision_group_info")

        // Each group row and its update row gets a bind callback that holds this fragment.
        multimodalGroupInfo = findPreference(KEY_MULTIMODAL_GROUP_INFO)
        multimodalGroupInfo?.setOnBindViewCallback(MultimodalGroupBindViewCallback(this))
        multimodalGroupInfoUpdate = findPreference(KEY_MULTIMODAL_GROUP_INFO_UPDATE)
        multimodalGroupInfoUpdate?.setOnBindViewCallback(
            OfflineLargeModelUpdateViewBinder(this)
        )
        aiSearchUseType = findPreference(KEY_AI_SEARCH_USE_TYPE)
        // Each summary starts from the registry default for its package. When a view model exists,
        // the value becomes the result of getOfflinePkgUseType, with that default passed as the
        // second argument.
        var aiSearchUseTypeValue = AiUseTypeRegistry.getDefaultUseType(PKG_AI_CAPTION)
        if (viewModel != null) {
            aiSearchUseTypeValue = OfflineLargeViewModel.getOfflinePkgUseType(PKG_AI_CAPTION, aiSearchUseTypeValue)
        }
        aiSearchUseType?.setAssignment(getUseTypeSummary(aiSearchUseTypeValue))
        aiSearchUseType?.setOnPreferenceClickListener(AiCaptionMenuClickListener(this, 1))
        voiceScribeUseType = findPreference(KEY_VOICE_SCRIBE_USE_TYPE)
        var voiceScribeUseTypeValue = AiUseTypeRegistry.getDefaultUseType(PKG_VOICE_SCRIBE)
        if (viewModel != null) {
            voiceScribeUseTypeValue = OfflineLargeViewModel.getOfflinePkgUseType(PKG_VOICE_SCRIBE, voiceScribeUseTypeValue)
        }
        voiceScribeUseType?.setAssignment(getUseTypeSummary(voiceScribeUseTypeValue))
        voiceScribeUseType?.setOnPreferenceClickListener(
            FragmentPreferenceClickListener(this, 2)
        )
        smartFillUseType = findPreference(KEY_SMART_FILL_USE_TYPE)
        var smartFillUseTypeValue = AiUseTypeRegistry.getDefaultUseType(PKG_SMART_FILL)
        if (viewModel != null) {
            smartFillUseTypeValue = OfflineLargeViewModel.getOfflinePkgUseType(PKG_SMART_FILL, smartFillUseTypeValue)
        }
        smartFillUseType?.setAssignment(getUseTypeSummary(smartFillUseTypeValue))
        smartFillUseType?.setOnPreferenceClickListener(
            OfflineLargeModelMenuClickListener(this, 1)
        )
        visionGroupInfo = findPreference(KEY_VISION_GROUP_INFO)
        visionGroupInfo?.setOnBindViewCallback(OfflineLargeModelVisionGroupViewBinder(this))
        visionGroupInfoUpdate = findPreference(KEY_VISION_GROUP_INFO_UPDATE)
        visionGroupInfoUpdate?.setOnBindViewCallback(
            OfflineLargeModelVisionGroupUpdateViewBinder(this)
        )
        removeUseType = findPreference(KEY_AI_REMOVE_USE_TYPE)
        // Unlike the three menus above, these two pass 0 to getOfflinePkgUseType and use the
        // registry default only when there is no view model.
        val removeUseTypeValue = if (viewModel != null) {
            OfflineLargeViewModel.getOfflinePkgUseType(PKG_SD_INPAINTING, 0)
        } else {
            AiUseTypeRegistry.getDefaultUseType(PKG_SD_INPAINTING)
        }
        removeUseType?.setAssignment(getUseTypeSummary(removeUseTypeValue))
        removeUseType?.setOnPreferenceClickListener(
            OfflineLargeModelPreferenceClickListener(this, 1)
        )
        fillLightUseType = findPreference(KEY_FILL_LIGHT_USE_TYPE)
        val fillLightUseTypeValue = if (viewModel != null) {
            OfflineLargeViewModel.getOfflinePkgUseType(PKG_FILL_LIGHT, 0)
        } else {
            AiUseTypeRegistry.getDefaultUseType(PKG_FILL_LIGHT)
        }
        fillLightUseType?.setAssignment(getUseTypeSummary(fillLightUseTypeValue))
        fillLightUseType?.setOnPreferenceClickListener(
            OfflineLargeFillLightClickListener(this, 0)
        )

        // Both scenes are queried only after every preference field above has been assigned.
        viewModel?.queryData(SCENE_MULTIMODAL)
        viewModel?.queryData(SCENE_VISION)

        // On first creation no AIGCDetailData has arrived yet, so both state fields are null and
        // nothing is drawn here. The same restore runs again from the update methods when
        // downloadState is 6 and errCode is 0.
        restoreDownloadStatus()
        return v
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.logDebug(TAG, "onDestroy")
        // Clears the UI context set in onCreate, so UIController no longer holds this host as its
        // UI context.
        UIController.setUIContext(hostActivity, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses any dialog still open and drops the references to row views, which go away
        // with the fragment view. The two showing flags are reset here as well.
        cancelInstallDialog?.dialog?.dismiss()
        cancelInstallDialog = null
        uninstallDialog?.dialog?.dismiss()
        uninstallDialog = null
        visionCancelInstallDialog?.dialog?.dismiss()
        visionCancelInstallDialog = null
        deleteDialogShowing = false
        cancelInstallDialogShowing = false
        multimodalStatusView = null
        multimodalButton = null
        multimodalUpdateView = null
        multimodalUpdateButton = null
        multimodalSummaryView = null
        visionStatusView = null
        visionButton = null
        visionUpdateView = null
        visionUpdateButton = null
    }

    @SuppressLint("RestrictedApi", "ResourceType", "RepeatOnLifecycleWrongUsage")
    override fun onResume() {
        super.onResume()
        // Re-registers the host as UIController's owner on every resume, not only in onCreate.
        UIController.setCurrentOwner(hostActivity)
        // A new intent arrived while the fragment was alive. Its extras replace the pending values
        // only when they name a scene, so a new intent without a scene keeps the earlier sceneName
        // and flags.
        if (hostActivity.fromNewIntent) {
            val extras = hostActivity.parseIntentExtras()
            if (extras.first.isNotEmpty()) {
                sceneName = extras.first
                pendingCancelInstall = extras.second
                pendingErrorCheck = extras.third
            }
            hostActivity.fromNewIntent = false
            AppLogger.logDebug(TAG, "onResume with fromNewIntent $sceneName, $pendingCancelInstall")
        } else {
            AppLogger.logDebug(TAG, "onResume")
        }

        // A pending cancel request takes priority over reopening flagged dialogs. Otherwise
        // dialogs flagged as showing are reopened only when a scene is known, and both the
        // uninstall and cancel dialogs can reopen in one resume.
        if (pendingCancelInstall) {
            showCancelInstallDialog()
            pendingCancelInstall = false
        } else if (sceneName != "") {
            if (deleteDialogShowing) {
                showUninstallDialog()
            }
            if (cancelInstallDialogShowing) {
                showCancelInstallDialog()
            }
        }

        // Runs once per pending check. With network, the multimodal download restarts when
        // sceneName matches it, and the vision download restarts in every other case, including an
        // empty name. Without network, the error dialog shows.
        if (pendingErrorCheck) {
            val isNetworkAvailable = NetworkUtils.isNetworkAvailable(hostActivity)
            if (isNetworkAvailable) {
                if (sceneName == SCENE_MULTIMODAL) {
                    viewModel?.startMultimodalDownload(hostActivity, false)
                } else {
                    viewModel?.startVisionDownload(hostActivity, false)
                }
            } else {
                showErrorDialog()
            }
            pendingErrorCheck = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Writes every key that onCreate and onCreateView read back. The lists are stored as they
        // are, empty ones included.
        outState.putBoolean("ai::key::delete_dialog_showing", deleteDialogShowing)
        outState.putBoolean("ai::key::cancel_install_dialog_showing", cancelInstallDialogShowing)
        outState.putString(SCENE_MULTIMODAL_DIALOG_SHOWING, sceneName)
        outState.putStringArrayList(SCENE_DOWNLOAD_ERROR_ABORT_LIST, downloadAbortScenes)
        outState.putStringArrayList(SCENE_DOWNLOAD_ERROR_FAIL_LIST, downloadFailScenes)
        outState.putStringArrayList(SCENE_DOWNLOAD_ERROR_ABORT_DIALOG_SHOWING_LIST, abortDialogScenes)
        outState.putStringArrayList(SCENE_DOWNLOAD_ERROR_FAIL_DIALOG_SHOWING_LIST, failDialogScenes)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        // A change with no key, or one whose new value is not a Boolean, is refused.
        val key = preference?.key ?: return false
        val enabled = newValue as? Boolean ?: return false
        AppLogger.logDebug(TAG, "onPreferenceChange: $key=$enabled")
        // Enabling auto download while UIController reports that privacy consent is still needed
        // shows the privacy dialog and refuses the change, so the switch stays off for now. A
        // click reported as a duplicate is refused without a dialog. Turning the switch off, or
        // enabling it without that need, is tracked and accepted.
        if (key == KEY_AUTO_DOWNLOAD) {
            if (enabled && UIController.isNeedApplyPrivacy(hostActivity)) {
                val isDuplicateClick = com.heytap.mspsdk.util.SdkUtils.isDuplicateClick()
                if (isDuplicateClick) {
                    return false
                }
                UIController.showPrivacyDialog(
                    hostActivity,
                    OfflineLargeModelPrivacyCallback(true, this),
                    hostActivity.packageName,
                    "llm"
                )
                return false
            }
            trackAutoDownloadSwitch(enabled)
            return true
        }

        if (key == KEY_LLM_SWITCH) {
            // The LLM switch state is passed to UIController. The method still returns false, so
            // the framework does not store or apply the new value to the preference.
            UIController.setLlmSwitchStatus(enabled)
        }
        return false
    }

    /**
     * Resets the stored use types for the scene's packages, then repaints their summaries.
     * getOfflinePkgUseType gets 1, 0 and 1 as second arguments for the multimodal menus and 0 and
     * 0 for the vision menus; without a view model those literals are shown directly. It runs
     * after an uninstall is confirmed and when a scene reports downloadState 1.
     */
    fun refreshUseTypeSummaries(sceneId: String) {
        if (sceneId == SCENE_MULTIMODAL) {
            viewModel?.resetOfflinePkgUseType(arrayListOf(PKG_AI_CAPTION, PKG_VOICE_SCRIBE, PKG_SMART_FILL))
            val aiCaption =
                if (viewModel != null) OfflineLargeViewModel.getOfflinePkgUseType(PKG_AI_CAPTION, 1) else 1
            aiSearchUseType?.setAssignment(getUseTypeSummary(aiCaption))

            val call = if (viewModel != null) OfflineLargeViewModel.getOfflinePkgUseType(PKG_VOICE_SCRIBE, 0) else 0
            voiceScribeUseType?.setAssignment(getUseTypeSummary(call))

            val smartFillDefault = if (viewModel != null) OfflineLargeViewModel.getOfflinePkgUseType(PKG_SMART_FILL, 1) else 1
            smartFillUseType?.setAssignment(getUseTypeSummary(smartFillDefault))
        } else if (sceneId == SCENE_VISION) {
            viewModel?.resetOfflinePkgUseType(arrayListOf(PKG_SD_INPAINTING, PKG_FILL_LIGHT))
            val inpainting = if (viewModel != null) OfflineLargeViewModel.getOfflinePkgUseType(PKG_SD_INPAINTING, 0) else 0
            removeUseType?.setAssignment(getUseTypeSummary(inpainting))

            val fillLight = if (viewModel != null) OfflineLargeViewModel.getOfflinePkgUseType(PKG_FILL_LIGHT, 0) else 0
            fillLightUseType?.setAssignment(getUseTypeSummary(fillLight))
        }
    }

    /**
     * Maps 0 and 1 to their own texts and every other value, 2 included, to the no-use text.
     * Example: -1 shows the no-use text.
     */
    fun getUseTypeSummary(type: Int): String {
        return when (type) {
            0 -> getString(R.string.dialog_local_aigc_no_network_use_new)
            1 -> getString(R.string.dialog_local_aigc_always_use)
            else -> getString(R.string.dialog_local_aigc_no_use)
        }
    }

    /**
     * Builds a header row, then one row per entry of pickList in list order, skipping values other
     * than 0, 1 and 2, and checks the row that equals currentType. Example: pickList [1, 2] with
     * currentType 2 gives the header, then always-use, then no-use checked. A null anchor returns
     * right after the log line.
     */
    fun showUseTypePopup(
        anchorView: View?,
        currentType: Int,
        pickList: ArrayList<Int>,
        detectName: String,
    ) {
        AppLogger.logDebug(
            TAG,
            "before show pop useType = $currentType, detectName = $detectName, ${anchorView != null}"
        )
        if (anchorView == null) return

        val popupMenu = PopupMenu(hostActivity, anchorView)
        val items = ArrayList<MenuItemModel>()
        val headerTitle = getString(R.string.offline_large_model_use_type_title)
        items.add(
            MenuItemModel().apply {
                icon = null
                enabled = true
                title = headerTitle
                paddingTop = 3
                checked = false
                groupId = -1
                itemId = -1
                showAsAction = 7
                paddingLeft = 0
            })

        for (type in pickList) {
            when (type) {
                0 -> items.add(
                    createUseTypeItem(R.string.dialog_local_aigc_no_network_use_new, currentType == 0)
                )

                1 -> items.add(
                    createUseTypeItem(R.string.dialog_local_aigc_always_use, currentType == 1)
                )

                2 -> items.add(
                    createUseTypeItem(R.string.dialog_local_aigc_no_use, currentType == 2)
                )
            }
        }

        popupMenu.setItems(anchorView, items)
        // The listener receives the same currentType and pickList that the rows were built from,
        // along with the popup itself.
        popupMenu.setOnItemClickListener(
            PreferenceSelectedPopClickListener(
                currentType, pickList, this, detectName, popupMenu
            )
        )
        popupMenu.isCancelable = true
        popupMenu.isOutsideTouchable = true
    }

    @SuppressLint("ResourceType", "Recycle")
    fun createUseTypeItem(titleRes: Int, checked: Boolean): MenuItemModel {
        val item = MenuItemModel().apply {
            icon = null
            enabled = true
            title = null
            paddingTop = 0
            this.checked = false
            groupId = -1
            itemId = -1
            showAsAction = 7
            paddingLeft = 0
            title = hostActivity.getString(titleRes)
            enabled = true
            this.checked = checked
            paddingLeft = 1
        }
        hostActivity.obtainStyledAttributes(COLOR_ATTRS).getColor(1, 0)
        return item
    }

    /**
     * Dismisses any earlier cancel dialog and keeps the new helper in cancelInstallDialog. The
     * showing flag is set after the dialog is shown, so onSaveInstanceState records it and
     * onResume can reopen it. On confirm, the scene's install button returns to the install text
     * with state 0 and its menus are disabled. If a view model exists, the download is then
     * cancelled through UIController by sceneName.
     */
    fun showCancelInstallDialog() {
        AppLogger.logDebug(TAG, "call showCancelInstallDialog $cancelInstallDialog")
        cancelInstallDialog?.dialog?.dismiss()
        val dialogHelper = AlertDialogHelper(hostActivity)
        cancelInstallDialog = dialogHelper

        dialogHelper.showDialog(
            hostActivity.getString(R.string.offline_large_model_cancel_install_dialog_title),
            hostActivity.getString(R.string.offline_large_model_cancel_install_dialog_message),
            R.string.btn_cancel,
            R.string.btn_cancel_install,
            object : AlertDialogHelper.DialogCallback {
                override fun onConfirm() {
                    AppLogger.logDebug(
                        TAG, "showCancelInstallDialog, onConfirm sceneName: $sceneName"
                    )
                    when (sceneName) {
                        SCENE_MULTIMODAL -> {
                            multimodalButton?.setText(R.string.btn_install)
                            multimodalButton?.state = 0
                            setMultimodalGroupEnabled(false)
                        }

                        SCENE_VISION -> {
                            visionButton?.setText(R.string.btn_install)
                            visionButton?.state = 0
                            setVisionGroupEnabled(false)
                        }
                    }
                    if (viewModel != null) {
                        UIController.cancelByName(sceneName)
                    }
                }

                override fun onCancel() {
                    AppLogger.logDebug(TAG, "showCancelInstallDialog, onCancel")
                }

                override fun onDismiss() {
                    cancelInstallDialog = null
                    AppLogger.logDebug(TAG, "showCancelInstallDialog, onDismiss")
                    cancelInstallDialogShowing = false
                }
            },
        )

        // Looks up the positive button in the shown dialog to recolor it; if the helper holds no
        // dialog, nothing changes.
        val button = dialogHelper.dialog?.findViewById<Button>(android.R.id.button1)
        button?.setTextColor(Color.parseColor("#E3665D"))
        cancelInstallDialogShowing = true
    }

    /**
     * Branches on sceneName for either scene and acts on the update row. Confirming sets the
     * update button back to the update text with state 0, puts the main button back to state 3 and
     * then cancels through UIController. No showing flag is kept, so this dialog is not reopened
     * after recreation.
     */
    fun showCancelVisionInstallDialog() {
        visionCancelInstallDialog?.dialog?.dismiss()
        val dialogHelper = AlertDialogHelper(hostActivity)
        visionCancelInstallDialog = dialogHelper

        dialogHelper.showDialog(
            hostActivity.getString(R.string.offline_large_model_cancel_install_dialog_title),
            hostActivity.getString(R.string.offline_large_model_cancel_install_dialog_message),
            R.string.btn_cancel,
            R.string.btn_cancel_install,
            object : AlertDialogHelper.DialogCallback {
                override fun onConfirm() {
                    AppLogger.logDebug(TAG, "showCancelInstallDialog, onConfirm")
                    when (sceneName) {
                        SCENE_MULTIMODAL -> {
                            multimodalUpdateButton?.setText(R.string.btn_update)
                            multimodalUpdateButton?.state = 0
                            multimodalButton?.state = 3
                        }

                        SCENE_VISION -> {
                            visionUpdateButton?.setText(R.string.btn_update)
                            visionUpdateButton?.state = 0
                            visionButton?.state = 3
                        }
                    }
                    if (viewModel != null) {
                        UIController.cancelByName(sceneName)
                    }
                }

                override fun onCancel() {
                    AppLogger.logDebug(TAG, "showCancelInstallDialog, onCancel")
                }

                override fun onDismiss() {
                    AppLogger.logDebug(TAG, "showCancelInstallDialog, onDismiss")
                    visionCancelInstallDialog = null
                }
            },
        )

        val button = dialogHelper.dialog?.findViewById<Button>(android.R.id.button1)
        button?.setTextColor(Color.parseColor("#E3665D"))
    }

    override fun getTitle(): String {
        return hostActivity.getString(R.string.offline_large_model_title)
    }

    /**
     * Sets deleteDialogShowing before building the dialog, so the flag is already saved if
     * recreation happens while it is open. The title names the multimodal group when sceneName
     * matches it and the visual group otherwise. Confirming uninstalls the group through the view
     * model and then repaints that scene's use-type summaries.
     */
    fun showUninstallDialog() {
        deleteDialogShowing = true
        val typeText = if (sceneName == SCENE_MULTIMODAL) {
            getString(R.string.offline_large_model_multimodal_group)
        } else {
            getString(R.string.offline_large_model_visual_group)
        }

        // A previous uninstall dialog still on screen is dismissed before the new one replaces it.
        uninstallDialog?.dialog?.let {
            AppLogger.logInfo(TAG, "uninstallDialog is Showing: ${it.isShowing}")
            if (it.isShowing) {
                it.dismiss()
            }
        }
        val dialogHelper = AlertDialogHelper(hostActivity)
        uninstallDialog = dialogHelper

        dialogHelper.showDialog(
            hostActivity.getString(R.string.offline_large_model_uninstall_dialog_title, typeText),
            hostActivity.getString(R.string.offline_large_model_uninstall_dialog_message),
            R.string.btn_cancel,
            R.string.btn_uninstall,
            object : AlertDialogHelper.DialogCallback {
                override fun onConfirm() {
                    AppLogger.logDebug(TAG, "showUninstallDialog, onConfirm")

                    viewModel?.uninstallGroup(sceneName)
                    refreshUseTypeSummaries(sceneName)
                }

                override fun onCancel() {
                    AppLogger.logDebug(TAG, "showUninstallDialog, onCancel")
                }

                override fun onDismiss() {
                    AppLogger.logDebug(TAG, "showUninstallDialog, onDismiss")
                    deleteDialogShowing = false
                    uninstallDialog = null
                }
            },
        )

        val button = dialogHelper.dialog?.findViewById<Button>(android.R.id.button1)
        button?.setTextColor(Color.parseColor("#E3665D"))
    }

    /**
     * Runs only when both scenes have a state and no error dialog has yet seen a nonzero code.
     * Each update method calls it on its own first state, so the call that gets past the check is
     * the one from whichever scene reports second. It passes true for needShowDialog, so each
     * listed scene's dialog opens whatever code UIController holds.
     */
    fun restoreAbortFailDialogShowing() {
        if (multimodalState == null || visionState == null) return
        if (errorReported) return

        Log.d(
            LOG_TAG,
            "restoreAbortFailDialogShowing if need restore $abortDialogScenes, $failDialogScenes"
        )

        for (scene in abortDialogScenes) {
            if (scene == SCENE_MULTIMODAL) {
                multimodalState?.let {
                    val desc = getString(R.string.offline_large_model_multimodal_group)
                    showAbortRetryDialog(it, scene, desc, true)
                }
            } else if (scene == SCENE_VISION) {
                visionState?.let {
                    val desc = getString(R.string.offline_large_model_visual_group)
                    showAbortRetryDialog(it, scene, desc, true)
                }
            }
        }

        for (scene in failDialogScenes) {
            if (scene == SCENE_MULTIMODAL) {
                multimodalState?.let {
                    val desc = getString(R.string.offline_large_model_multimodal_group)
                    showInstallFailDialog(it, scene, desc, true)
                }
            } else if (scene == SCENE_VISION) {
                visionState?.let {
                    val desc = getString(R.string.offline_large_model_visual_group)
                    showInstallFailDialog(it, scene, desc, true)
                }
            }
        }
    }

    /**
     * Only the status text and its color change here; no dialog opens. A scene listed in both
     * lists gets the abort text first and then the fail text, so the fail text is what remains.
     */
    fun restoreDownloadStatus() {
        Log.d(
            LOG_TAG,
            "checkDownloadStatus if need restore $downloadAbortScenes, $downloadFailScenes"
        )

        for (scene in downloadAbortScenes) {
            if (scene == SCENE_MULTIMODAL) {
                multimodalState?.also { showAbortStatus(it, scene) }
            }

            if (scene == SCENE_VISION) {
                visionState?.also { showAbortStatus(it, scene) }
            }
        }

        for (scene in downloadFailScenes) {
            if (scene == SCENE_MULTIMODAL) {
                multimodalState?.also { showFailStatus(it, scene) }
            }

            if (scene == SCENE_VISION) {
                visionState?.also { showFailStatus(it, scene) }
            }
        }
    }

    /**
     * Applies one multimodal state in a fixed order. It stores the state, sets the rows by
     * versionState, handles errCode, and repaints restored error text when downloadState is 6 with
     * errCode 0. It then paints by downloadState, continues the download when downloadInfo.first
     * is true, and on the first state tries to reopen error dialogs. A null state changes nothing,
     * not even multimodalState.
     */
    fun updateMultimodalState(state: AIGCDetailData?) {
        if (state == null) return

        val isFirst = multimodalState == null
        multimodalState = state
        // versionState 1 shows the update row. Unless downloadState is 2, the branch below that
        // shows progress, it also fills the row with the update size and an update button. 2 hides
        // the update row. 0 hides it and recomputes the menus only when downloadState is 1. Any
        // other value leaves both rows as they are.
        when (state.versionState) {
            1 -> {
                multimodalButton?.setText(R.string.btn_uninstall)
                multimodalButton?.state = 3
                setMultimodalGroupEnabled(null)
                multimodalGroupInfoUpdate?.isVisible = true

                if (state.downloadState != 2) {
                    val result = CommonUtils.formatByteSize(hostActivity, state.needDownloadSize)
                    multimodalUpdateView?.text = getString(
                        R.string.offline_large_model_update_size, "${result.first} ${result.second}"
                    )
                    multimodalUpdateButton?.setText(R.string.btn_update)
                    multimodalUpdateButton?.state = 0
                }
            }

            2 -> {
                multimodalButton?.setText(R.string.btn_uninstall)
                multimodalButton?.state = 3
                setMultimodalGroupEnabled(null)
                multimodalGroupInfoUpdate?.isVisible = false
            }

            0 -> {
                multimodalGroupInfoUpdate?.isVisible = false
                if (state.downloadState == 1) {
                    setMultimodalGroupEnabled(null)
                }
            }
        }

        // Error handling runs before the downloadState branches. For downloadState 6, the text set
        // here for errCode 1 or 2 is kept, because branch 6 writes its own text only when errCode
        // is 0.
        showRetryOrHandle(
            state, SCENE_MULTIMODAL, getString(R.string.offline_large_model_multimodal_group)
        )

        if (state.downloadState == 6 && state.errCode == 0) {
            restoreDownloadStatus()
        }

        val btn = multimodalButton
        val text = multimodalStatusView
        AppLogger.logInfo(TAG, "btn $btn, group name $text")

        // Example: downloadState 2 with versionState 1 and downloadedPercentage 42.37 puts the
        // cancel text on the update button and state 4 on the main button. The update row then
        // shows the size and "42.4%", with the decimal mark following the default locale.
        when (state.downloadState) {
            2 -> {
                if (state.versionState == 1) {
                    multimodalUpdateButton?.setText(R.string.btn_cancel)
                    multimodalUpdateButton?.state = 1
                    AppLogger.logInfo(TAG, "multimodalGroupBtnDownload setState STATE_DISABLED")
                    multimodalButton?.state = 4

                    val fileSize = CommonUtils.formatByteSize(hostActivity, state.needDownloadSize)
                    val percentage = "%.1f".format(state.downloadedPercentage)
                    multimodalUpdateView?.let {
                        it.text = getString(
                            R.string.offline_large_model_update_size_downloading,
                            "${fileSize.first} ${fileSize.second}",
                            "$percentage%"
                        )
                        it.setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                    }
                } else {
                    multimodalButton?.setText(R.string.btn_cancel)
                    multimodalButton?.state = 1
                    val percentage = "%.1f".format(state.downloadedPercentage)
                    multimodalStatusView?.let {
                        it.text = getString(
                            R.string.offline_large_model_avl_name_downloading, "$percentage%"
                        )
                        it.setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                    }
                }
                // Once progress is reported, earlier abort or fail marks for the scene are dropped
                // so restoreDownloadStatus stops repainting them. Branches 3 and 4 do the same.
                downloadAbortScenes.remove(SCENE_MULTIMODAL)
                downloadFailScenes.remove(SCENE_MULTIMODAL)
            }

            1 -> {
                multimodalButton?.apply {
                    setText(R.string.btn_install)
                    this.state = 0
                }

                // The remaining size replaces the total size only when some data is local and the
                // view model's multimodalChecked is true. Example: localSize 0 shows totalSize in
                // the plain file-size text, whatever the flag holds.
                var hasChecked: Boolean
                if (state.localSize > 0) {
                    hasChecked = if (SCENE_MULTIMODAL == SCENE_MULTIMODAL) {
                        viewModel?.multimodalChecked == true
                    } else {
                        viewModel?.visionChecked == true
                    }
                } else {
                    hasChecked = false
                }
                val result = CommonUtils.formatByteSize(
                    hostActivity, if (hasChecked) state.needDownloadSize else state.totalSize
                )
                multimodalStatusView?.let {
                    it.text = if (hasChecked) {
                        getString(
                            R.string.offline_large_model_avl_name_remain_file_size,
                            result.first,
                            result.second
                        )
                    } else {
                        getString(
                            R.string.offline_large_model_avl_name_file_size,
                            "${result.first} ${result.second}"
                        )
                    }
                    it.setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                }
                refreshUseTypeSummaries(SCENE_MULTIMODAL)
            }

            // When versionState is 1, the update row gets the installing text and state 5;
            // otherwise the install row does.
            3 -> {
                val isUpdate = state.versionState == 1
                val button = if (isUpdate) multimodalUpdateButton else multimodalButton
                val statusTv = if (isUpdate) multimodalUpdateView else multimodalStatusView
                button?.let {
                    it.setText(R.string.tip_installing)
                    it.state = 5
                }
                statusTv?.let {
                    it.text = getString(R.string.offline_large_model_vl_nano_download_success)
                    it.setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                }
                downloadAbortScenes.remove(SCENE_MULTIMODAL)
                downloadFailScenes.remove(SCENE_MULTIMODAL)
            }

            6 -> {
                val isUpdate = state.versionState == 1
                val button = if (isUpdate) multimodalUpdateButton else multimodalButton
                val statusTv = if (isUpdate) multimodalUpdateView else multimodalStatusView
                button?.let {
                    it.setText(R.string.button_retry)
                    it.state = 0
                }
                // The generic install-failed text is written only when errCode is 0 and neither
                // saved list holds the scene. This keeps text painted above by showRetryOrHandle
                // or restoreDownloadStatus from being overwritten.
                if (state.errCode == 0 && !downloadAbortScenes.contains(SCENE_MULTIMODAL) && !downloadFailScenes.contains(
                        SCENE_MULTIMODAL
                    )
                ) {
                    statusTv?.text = getString(R.string.offline_large_model_vl_nano_install_faile)
                }
            }

            4 -> {
                multimodalButton?.setText(R.string.btn_uninstall)
                multimodalButton?.state = 3
                multimodalStatusView?.apply {
                    this.text = getString(R.string.offline_large_model_avl_name_downloaded)
                    setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                }
                downloadAbortScenes.remove(SCENE_MULTIMODAL)
                downloadFailScenes.remove(SCENE_MULTIMODAL)
            }
        }

        // When downloadInfo.first is true, the download is started again with true as the second
        // argument, after the screen has been painted.
        val list = state.downloadInfo
        if (list?.first == true) {
            viewModel?.startMultimodalDownload(hostActivity, true)
        }

        if (isFirst) {
            restoreAbortFailDialogShowing()
        }
    }

    /**
     * A Boolean enables or disables the three menus directly. Null instead asks the view model for
     * per-package items built from the two group flags and applies their visibility and enabled
     * state.
     */
    fun setMultimodalGroupEnabled(enabled: Boolean?) {
        if (enabled != null) {
            aiSearchUseType?.setEnabled(enabled)
            voiceScribeUseType?.setEnabled(enabled)
            smartFillUseType?.setEnabled(enabled)
        } else {
            val data = viewModel?.buildPreferenceItems(
                SCENE_MULTIMODAL, multimodalGroupEnabled, visionGroupEnabled
            )
            handlePreferenceItems(SCENE_MULTIMODAL, data)
        }
    }

    fun setVisionGroupEnabled(enabled: Boolean?) {
        if (enabled != null) {
            removeUseType?.setEnabled(enabled)
            fillLightUseType?.setEnabled(enabled)
        } else {
            val map = HashMap<String, Boolean>().apply {
                put(KEY_MULTIMODAL_GROUP_INFO, multimodalGroupEnabled)
                put(KEY_VISION_GROUP_INFO, visionGroupEnabled)
            }

            val list = viewModel?.buildPreferenceItems(
                SCENE_VISION, multimodalGroupEnabled, visionGroupEnabled
            )
            handlePreferenceItems(SCENE_VISION, list)
        }
    }

    /**
     * Indexes the items by key, where a duplicate key keeps the last item, and applies the entries
     * named after the package constants. A preference with no matching item is left unchanged, and
     * a null list does nothing.
     */
    fun handlePreferenceItems(scene: String, data: List<ItemData>?) {
        Log.i(LOG_TAG, "check pref item visible for group $scene $data")
        if (data == null) return

        val dataMap = data.associateBy { it.key }
        if (scene == SCENE_MULTIMODAL) {
            applyItemState(voiceScribeUseType, dataMap["aigc_call_summary"])
            applyItemState(aiSearchUseType, dataMap["ai_caption"])
            applyItemState(smartFillUseType, dataMap["ai_caption_card"])
        } else if (scene == SCENE_VISION) {
            applyItemState(removeUseType, dataMap["aigc_sdinpainting"])
            applyItemState(fillLightUseType, dataMap["fill_light"])
        }
    }

    /**
     * Builds a fresh dialog that uses the message as its title and has no message body.
     * confirmText labels the positive button and cancelText the negative one, and all three
     * listeners report to the same callback. A null cancelText throws.
     */
    fun showRetryDialog(
        message: String?,
        confirmText: Int,
        cancelText: Int?,
        callback: IDialogCallback,
    ) {
        val b1 = DialogBuilder(hostActivity)
        b1.reset()
        b1.setTitle(message)
        b1.setMessage(null as CharSequence?)
        b1.setPositiveButton(confirmText, ConfirmClickListener(callback))
        b1.setNegativeButton(cancelText!!, CancelClickListener(callback))
        b1.setOnDismissListener(DismissListener(callback))
        b1.gravity = 80
        b1.show()
    }

    /**
     * errCode 1 takes the abort path and 2 the fail path; any other code does nothing. The status
     * text is painted on every call. The dialog is requested only when consumePending returns
     * true, and even then it opens only if UIController holds a nonzero error code for the scene.
     */
    fun showRetryOrHandle(state: AIGCDetailData, sceneId: String, description: String) {
        AppLogger.logDebug(TAG, "deal with download error code: ${state.errCode} , scene: $sceneId")
        when (state.errCode) {
            1 -> {
                val pending = PendingSceneUtil.consumePending(sceneId, downloadAbortScenes)
                showAbortStatus(state, sceneId)
                if (pending) {
                    showAbortRetryDialog(state, sceneId, description, false)
                }
            }

            2 -> {
                val pending = PendingSceneUtil.consumePending(sceneId, downloadFailScenes)
                showFailStatus(state, sceneId)
                if (pending) {
                    showInstallFailDialog(state, sceneId, description, false)
                }
            }
        }
    }

    /**
     * With versionState 1, paints the update row in the error color with the formatted total size.
     * Otherwise it paints the install row with a fixed abort text. A scene id matching neither
     * constant, or a null view, changes nothing.
     */
    fun showAbortStatus(state: AIGCDetailData, sceneId: String) {
        val isUpdate = state.versionState == 1
        if (sceneId == SCENE_MULTIMODAL) {
            if (isUpdate) {
                val result = CommonUtils.formatByteSize(hostActivity, state.totalSize)
                multimodalUpdateView?.apply {
                    text = getString(
                        R.string.offline_large_model_update_fail_abort,
                        result.first,
                        result.second
                    )
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            } else {
                multimodalStatusView?.apply {
                    setText(R.string.offline_large_model_vl_nano_download_abort)
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            }
        } else if (sceneId == SCENE_VISION) {
            if (isUpdate) {
                val result = CommonUtils.formatByteSize(hostActivity, state.totalSize)
                visionUpdateView?.apply {
                    text = getString(
                        R.string.offline_large_model_update_fail_abort,
                        result.first,
                        result.second
                    )
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            } else {
                visionStatusView?.apply {
                    setText(R.string.offline_large_model_vl_download_abort)
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            }
        }
    }

    /**
     * Mirrors updateMultimodalState for the vision views and lists, with one difference in
     * versionState 1. The update size and update button are reset only when downloadState is 4,
     * not whenever downloadState differs from 2.
     */
    fun updateVisionState(state: AIGCDetailData?) {
        if (state == null) return

        val isFirst = visionState == null
        visionState = state

        when (state.versionState) {
            1 -> {
                visionButton?.setText(R.string.btn_uninstall)
                visionButton?.state = 3
                setVisionGroupEnabled(null)
                visionGroupInfoUpdate?.isVisible = true

                if (state.downloadState == 4) {
                    val result = CommonUtils.formatByteSize(hostActivity, state.needDownloadSize)
                    visionUpdateView?.text = getString(
                        R.string.offline_large_model_update_size, "${result.first} ${result.second}"
                    )
                    visionUpdateButton?.apply {
                        this.state = 0
                        setText(R.string.btn_update)
                    }
                }
            }

            2 -> {
                visionButton?.setText(R.string.btn_uninstall)
                visionButton?.state = 3
                setVisionGroupEnabled(null)
                visionGroupInfoUpdate?.isVisible = false
            }

            0 -> {
                visionGroupInfoUpdate?.isVisible = false
                if (state.downloadState == 1) {
                    setVisionGroupEnabled(null)
                }
            }
        }

        showRetryOrHandle(
            state, SCENE_VISION, getString(R.string.offline_large_model_visual_group)
        )

        if (state.downloadState == 6 && state.errCode == 0) {
            restoreDownloadStatus()
        }

        when (state.downloadState) {
            2 -> {
                if (state.versionState == 1) {
                    visionUpdateButton?.apply {
                        setText(R.string.btn_cancel)
                        this.state = 1
                    }
                    visionButton?.state = 4

                    val fileSize = CommonUtils.formatByteSize(hostActivity, state.needDownloadSize)
                    val percentage = "%.1f".format(state.downloadedPercentage)
                    visionUpdateView?.apply {
                        text = getString(
                            R.string.offline_large_model_update_size_downloading,
                            "${fileSize.first} ${fileSize.second}",
                            "$percentage%",
                        )
                        setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                    }
                } else {
                    visionButton?.apply {
                        setText(R.string.btn_cancel)
                        this.state = 1
                    }
                    val percentage = "%.1f".format(state.downloadedPercentage)
                    visionStatusView?.apply {
                        text = getString(
                            R.string.offline_large_model_alvm_name_downloading, "$percentage%",
                        )
                        setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                    }
                }
                downloadAbortScenes.remove(SCENE_VISION)
                downloadFailScenes.remove(SCENE_VISION)
            }

            1 -> {
                visionButton?.apply {
                    setText(R.string.btn_install)
                    this.state = 0
                }

                // Reads visionChecked. The remaining size is shown only when local data exists and
                // that flag is true; otherwise the total size is shown.
                val isRemainSize = if (state.localSize > 0) {
                    if (SCENE_VISION == SCENE_MULTIMODAL) {
                        viewModel?.multimodalChecked == true
                    } else {
                        viewModel?.visionChecked == true
                    }
                } else {
                    false
                }
                val result = CommonUtils.formatByteSize(
                    hostActivity, if (isRemainSize) state.needDownloadSize else state.totalSize
                )
                visionStatusView?.apply {
                    text = if (isRemainSize) {
                        getString(
                            R.string.offline_large_model_alvm_name_remain_file_size,
                            result.first,
                            result.second
                        )
                    } else {
                        getString(
                            R.string.offline_large_model_alvm_name_file_size,
                            "${result.first} ${result.second}"
                        )
                    }
                    setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                }
                refreshUseTypeSummaries(SCENE_VISION)
            }

            3 -> {
                val isUpdate = state.versionState == 1
                val button = if (isUpdate) visionUpdateButton else visionButton
                val statusTv = if (isUpdate) visionUpdateView else visionStatusView
                button?.apply {
                    setText(R.string.tip_installing)
                    this.state = 5
                }
                statusTv?.apply {
                    text = getString(R.string.offline_large_model_vl_download_success)
                    setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                }
                downloadAbortScenes.remove(SCENE_VISION)
                downloadFailScenes.remove(SCENE_VISION)
            }

            6 -> {
                val isUpdate = state.versionState == 1
                val button = if (isUpdate) visionUpdateButton else visionButton
                val statusTv = if (isUpdate) visionUpdateView else visionStatusView
                button?.apply {
                    setText(R.string.button_retry)
                    this.state = 0
                }
                if (state.errCode == 0 && !downloadAbortScenes.contains(SCENE_VISION) && !downloadFailScenes.contains(
                        SCENE_VISION
                    )
                ) {
                    statusTv?.text = getString(R.string.offline_large_model_vl_install_faile)
                }
            }

            4 -> {
                visionButton?.apply {
                    setText(R.string.btn_uninstall)
                    this.state = 3
                }
                visionStatusView?.apply {
                    text = getString(R.string.offline_large_model_alvm_name_downloaded)
                    setTextColor(hostActivity.resources.getColor(color.coui_color_label_secondary))
                }
                downloadAbortScenes.remove(SCENE_VISION)
                downloadFailScenes.remove(SCENE_VISION)
            }
        }

        val list = state.downloadInfo
        if (list?.first == true) {
            viewModel?.startVisionDownload(hostActivity, true)
        }

        if (isFirst) {
            restoreAbortFailDialogShowing()
        }
    }

    /**
     * Any nonzero error code from UIController sets errorReported, which blocks later restore
     * calls. With needShowDialog false and code 0, it returns before touching any list. Otherwise
     * it calls consumePending on abortDialogScenes, resets the scene's code and shows the retry
     * dialog, worded for an update when versionState is 1. Example: needShowDialog false and a
     * code of 5 shows the dialog and sets errorReported.
     */
    fun showAbortRetryDialog(
        state: AIGCDetailData, sceneId: String, description: String?, needShowDialog: Boolean,
    ) {
        val controller = UIController
        val code = controller.getLLMDownloadErrorCode(sceneId)
        if (code != 0) {
            errorReported = true
        }
        if (!needShowDialog && code == 0) return

        PendingSceneUtil.consumePending(sceneId, abortDialogScenes)
        controller.resetLLMDownloadErrorCode(sceneId)

        val isUpdate = state.versionState == 1
        val message = if (isUpdate) {
            hostActivity.getString(
                R.string.offline_large_model_update_fail_abort_to_retry, description
            )
        } else {
            hostActivity.getString(
                R.string.offline_large_model_download_fail_message, description
            )
        }

        showRetryDialog(
            message, R.string.btn_cancel, R.string.button_retry, AbortDialogCallback(
                isUpdate, sceneId, description, this
            )
        )
    }

    /**
     * Uses the same gating as showAbortRetryDialog. It resets the error code before calling
     * consumePending on failDialogScenes, and it uses the install-failed and update-failed texts.
     */
    fun showInstallFailDialog(
        state: AIGCDetailData, sceneId: String, description: String?, needShowDialog: Boolean,
    ) {
        val controller = UIController
        val code = controller.getLLMDownloadErrorCode(sceneId)
        if (code != 0) {
            errorReported = true
        }
        if (!needShowDialog && code == 0) return

        controller.resetLLMDownloadErrorCode(sceneId)
        PendingSceneUtil.consumePending(sceneId, failDialogScenes)

        val isUpdate = state.versionState == 1
        val message = if (isUpdate) {
            hostActivity.getString(R.string.offline_large_model_update_fail_to_retry, description)
        } else {
            hostActivity.getString(
                R.string.offline_large_model_install_fail_message, description
            )
        }

        showRetryDialog(
            message, R.string.btn_cancel, R.string.button_retry, FailDialogCallback(
                isUpdate, sceneId, description, this
            )
        )
    }

    fun showErrorDialog() {
        // Delegates to UIController with the fixed argument 2. It runs whenever a retry or pending
        // error check finds no network.
        UIController.showErrorDialog(hostActivity, 2)
    }

    /**
     * Uses the same layout as showAbortStatus with the install-failed and update-failed texts. In
     * the update case it formats totalSize, not needDownloadSize.
     */
    fun showFailStatus(state: AIGCDetailData, sceneId: String) {
        val isUpdate = state.versionState == 1
        if (sceneId == SCENE_MULTIMODAL) {
            if (isUpdate) {
                val result = CommonUtils.formatByteSize(hostActivity, state.totalSize)
                multimodalUpdateView?.apply {
                    text = getString(
                        R.string.offline_large_model_update_fail, result.first, result.second
                    )
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            } else {
                multimodalStatusView?.apply {
                    setText(R.string.offline_large_model_vl_nano_install_faile)
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            }
        } else if (sceneId == SCENE_VISION) {
            if (isUpdate) {
                val result = CommonUtils.formatByteSize(hostActivity, state.totalSize)
                visionUpdateView?.apply {
                    text = getString(
                        R.string.offline_large_model_update_fail, result.first, result.second
                    )
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            } else {
                visionStatusView?.apply {
                    setText(R.string.offline_large_model_vl_install_faile)
                    setTextColor(hostActivity.resources.getColor(color.coui_color_error))
                }
            }
        }
    }

    /**
     * Backs the auto download switch with the value kept by UIController.
     */
    inner class SettingsDataStore2 : PreferenceDataStore() {
        /**
         * Only the auto download key has a value: true when an activity exists and UIController's
         * stored switch is 1. Every other key reads false, whatever defValue is.
         */
        override fun getBoolean(key: String?, defValue: Boolean): Boolean {
            AppLogger.logInfo(TAG, "getBoolean [$key, $defValue]")
            return if (key == KEY_AUTO_DOWNLOAD) {
                this@OfflineLargeModelFragment.activity != null && UIController.getLocalLLMAutoDownloadSwitch(
                    -1
                ) == 1
            } else {
                false
            }
        }

        /**
         * Writes the auto download key to UIController and ignores every other key. The preference
         * framework calls it when onPreferenceChange returns true for the switch.
         */
        override fun putBoolean(key: String?, value: Boolean) {
            AppLogger.logInfo(TAG, "putBoolean [$key, $value]")
            if (key == KEY_AUTO_DOWNLOAD) {
                UIController.setLocalLLMAutoDownloadSwitch(value)
            }
        }
    }
}
