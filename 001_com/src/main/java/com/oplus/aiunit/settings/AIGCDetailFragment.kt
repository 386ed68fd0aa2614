/*
 * Shows the detail settings screen for one local model. The model is chosen by the host activity's
 * resolveTitleAndName, and the screen has an on/off switch, a use-type choice, a file entry, and a
 * download button with size and tip texts. initPreferences builds a fresh AIGCDetailViewModel for
 * that name and starts collectors. While the view is at least STARTED, these collectors push the
 * view model's flows into the preferences and, through handleDownloadState, into the button and
 * texts. Button clicks, the use-type popup and the switch send choices back through the view model
 * and UIController, and several of them also report a track event. The delete dialog's visibility
 * is kept in deleteDialogShowing, saved with the instance state and reopened when initPreferences
 * runs again.
 */
package com.oplus.aiunit.settings

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.Preference
import com.garberex.appcompat.preference.COUIPreferenceCategory
import com.garberex.appcompat.preference.COUISwitchPreference
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.CommonUtils
import com.oplus.ai.ui.base.util.runOnMain
import com.oplus.rensalia.settings.common.CustomCOUIMenuPreference
import com.oplus.rensalia.settings.common.CustomCOUIPreference
import com.oplus.rensalia.settings.common.UIController
import com.oplus.rensalia.settings.viewmodel.AIGCDetailViewModel
import com.oplus.rensalia.settings.widget.RensaLiaDownloadButton
import com.oplus.aiunit.toolkits.AISettings
import com.oplus.rensalia.settings.AigcDetailBindViewCallback
import com.oplus.rensalia.dcs.MultiDispatchRunnable
import app.aigc.data.AIGCDetailData
import app.dialog.AlertDialogHelper
import app.popup.MenuItemModel
import com.support.appcompat.R.attr
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Acts as the change listener of its own switch preference, registered in initPreferences.
 */
class AIGCDetailFragment : BasePreferenceFragment(),
    Preference.OnPreferenceChangeListener {

    companion object {
        private const val TAG = "AIGCDetailFragment"
    }

    var titleResId: Int = 0

    /**
     * Casts the host on first use and keeps the result; if the host is not an AIGCDetailActivity,
     * that first use throws.
     */
    val activityLazy = lazy { activity as AIGCDetailActivity }

    var aigcDetailCategory: COUIPreferenceCategory? = null
    var aigcSwitchPref: Preference? = null
    var useTypePref: CustomCOUIMenuPreference? = null
    var filePref: CustomCOUIPreference? = null

    var sizeText: TextView? = null
    var tipText: TextView? = null
    var downloadButton: RensaLiaDownloadButton? = null
    var rootLayout: RelativeLayout? = null

    /**
     * Tip text colors read from themeAttrs in initPreferences, index 0 for normal and index 1 for
     * warning; they are 0 until then.
     */
    var normalTextColor: Int = 0
    var warningTextColor: Int = 0

    /**
     * True from showDeleteDialog until the dialog is dismissed. It is saved in onSaveInstanceState
     * and restored in onCreateView so initPreferences can reopen the dialog after recreation.
     */
    var deleteDialogShowing = false

    /**
     * Order matters: the colors are read by position, 0 and 1.
     */
    val themeAttrs = intArrayOf(
        attr.couiColorPrimary,
        attr.couiColorSecondNeutral
    )

    var viewModel: AIGCDetailViewModel? = null
    var detectName: String = ""
    // The collectors of the last initPreferences run, stopped before a rerun starts new ones.
    private val collectorJobs = ArrayList<Job>()

    /**
     * Builds one row for the use-type popup, titled from a string resource and checked when it
     * matches the current use type.
     */
    @SuppressLint("ResourceType", "Recycle")
    fun buildPreferenceInfo(textResId: Int, isChecked: Boolean): MenuItemModel {
        return MenuItemModel().apply {
            title = getAIGCActivity().getString(textResId)
            enabled = true
            checked = isChecked
            paddingLeft = 1
            getAIGCActivity().obtainStyledAttributes(themeAttrs).getColor(1, 0)
        }
    }

    fun getAIGCActivity(): AIGCDetailActivity = activityLazy.value

    @SuppressLint("ResourceType")
    fun initPreferences() {
        // Name and title are read again on each run, so a refresh from onResume can switch this
        // screen to another model.
        val (detectName, titleResId) = getAIGCActivity().resolveTitleAndName()
        this.detectName = detectName
        this.titleResId = titleResId
        AppLogger.i(TAG, "detectName: $detectName resId: $titleResId viewModel = $viewModel")
        // Clearing the store drops the earlier view model, so the provider below calls the factory
        // for the new name. Without this, the cached model for the old name would be returned.
        viewModelStore.clear()
        viewModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    AIGCDetailViewModel(getAIGCActivity().applicationContext, detectName, titleResId) as T
            }
        )[AIGCDetailViewModel::class.java]
        viewModel?.initData()
        // Stop the previous run's collectors first so that two sets never update the same views.
        collectorJobs.forEach { it.cancel() }
        collectorJobs.clear()
        collectorJobs += lifecycleScope.launch {
            // Collection starts when the view reaches STARTED and is cancelled when it drops
            // below, then starts again on the next start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel?.let { vm ->
                    launch {
                        vm.localSwitchStateFlow.collect {
                            AppLogger.d(TAG, "localSwitchStateFlow ${it}.")
                            (aigcSwitchPref as? COUISwitchPreference)?.setChecked(it)
                            // The switch value drives both its checked state and the detail
                            // group's visibility; false hides the group.
                            aigcDetailCategory?.isVisible = it
                        }
                    }
                    launch {
                        vm.offlinePkgUseTypeFlow.collect {
                            AppLogger.d(TAG, "localPreferencesFlow ${it}.")
                            // Use type 0 shows the no-network text; any other value, such as 1,
                            // shows the always-use text.
                            useTypePref?.setAssignment(
                                if (it == 0)
                                    getAIGCActivity().getString(R.string.dialog_local_aigc_no_network_use_new)
                                else
                                    getAIGCActivity().getString(R.string.dialog_local_aigc_always_use)
                            )
                        }
                    }
                    // Caption status is only observed for the caption model
                    if (this@AIGCDetailFragment.detectName == "ai_caption") {
                        launch {
                            vm.statusFlow.collect {
                                AppLogger.i(TAG, "captionStatus ${it}.")
                                // Status 1 queries by name with the view model's backRef, 2 opens
                                // the download dialog with true, and other values are only logged.
                                when (it) {
                                    1 -> {
                                        viewModel?.let { model -> UIController.queryByName("ai_settings", model.backRef) }
                                    }
                                    2 -> {
                                        viewModel?.showDownloadDialog(getAIGCActivity(), true)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        AppLogger.d(TAG, "aIGCDetailDataFlow")
        collectorJobs += lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel?.let { vm ->
                    launch {
                        vm.detailFlow.collect {
                            AppLogger.d(TAG, "aIGCDetailDataFlow ${it}.")
                            handleDownloadState(it)
                        }
                    }
                }
            }
        }
        // These lookups need the screen added in onCreate, which runs before onCreateView calls
        // this method.
        getAIGCActivity().getString(titleResId).let { this.preferenceScreen.title = it }
        aigcSwitchPref = findPreference<Preference>("ai::key::pref::aigc_switch")
            ?.apply {
                onPreferenceChangeListener = this@AIGCDetailFragment
            }
        aigcDetailCategory = findPreference("group_aigc_detail")
        useTypePref = findPreference("ai::key::pref::aigc_use_type")
        filePref = findPreference("ai::key::pref::aigc_file")

        useTypePref?.apply {
            // Both caption names hide the use-type entry, so it gets no click listener.
            if (detectName == "ai_caption" || detectName == "ai_caption_card"
            ) {
                isVisible = false
            }
            else {
                setOnPreferenceClickListener {
                    // The checked row comes from the flow's last replayed value, or 0 when nothing
                    // was emitted. Row 0 maps to use type 0 and row 1 to 1, since setUseType
                    // receives the row position.
                    val currentUseType = viewModel?.offlinePkgUseTypeFlow?.replayCache?.lastOrNull() ?: 0
                    PopupListPreference(
                        title = getAIGCActivity().getString(R.string.preference_group_aigc_detail_use_type),
                        items = listOf(
                            buildPreferenceInfo(R.string.dialog_local_aigc_no_network_use_new, currentUseType == 0),
                            buildPreferenceInfo(R.string.dialog_local_aigc_always_use, currentUseType != 0),
                        ),
                        checkedItemPosition = currentUseType,
                        onItemChecked = { _, position, _ ->
                            AppLogger.d(
                                TAG,
                                "useTypePref.onItemChecked: position = $position"
                            )
                            setUseType(position)
                            true
                        },
                    ).apply { show(getAIGCActivity()) }
                    // Returning true marks the click as handled.
                    true
                }
            }
        }
        filePref?.apply {
            setOnPreferenceClickListener { JumpUtil.jumpToPreference(getAIGCActivity(), it) }
            // Binding of the file entry's view is handed to a callback that holds this fragment.
            setOnBindViewCallback(AigcDetailBindViewCallback(this@AIGCDetailFragment))
        }

        getAIGCActivity().obtainStyledAttributes(themeAttrs).getColor(0, 0)
        normalTextColor = getAIGCActivity().obtainStyledAttributes(themeAttrs).getColor(0, 0)
        warningTextColor = getAIGCActivity().obtainStyledAttributes(themeAttrs).getColor(1, 0)
        // Reopens the delete dialog after recreation, recomputing the size from the local file
        // under the view model's key; with no view model the size is 0 bytes.
        if (deleteDialogShowing) {
            val sizeInByte = viewModel?.let { UIController.getLocalFileSize(it.getOapKey()) } ?: 0L
            val sizePair = CommonUtils.formatByteSize(getAIGCActivity(), sizeInByte)
            showDeleteDialog(sizePair.first, sizePair.second)
        }
    }

    /**
     * Saves the chosen use type through the view model and reports it as local_llm_prefer with the
     * value as text, so 1 becomes "1".
     */
    fun setUseType(useType: Int) {
        AppLogger.d(TAG, "setPkgUseType ${useType}. track = true")
        viewModel?.setOfflinePkgUseType(useType)
        UIController.track(
            "ai_settings",
            "local_llm_prefer",
            hashMapOf(
                "option" to useType.toString(),
                "timestamp" to System.currentTimeMillis().toString()
            )
        )
    }

    fun showDeleteDialog(localFileSize: String, localFileSizeUnit: String) {
        // Set before showing so that a state save during display keeps it; only onDismiss clears
        // it.
        deleteDialogShowing = true
        val dialogHelper = AlertDialogHelper(getAIGCActivity())
        dialogHelper.showDialog(getAIGCActivity().getString(R.string.dialog_delete_title),
            getAIGCActivity().getString(R.string.dialog_delete_content, localFileSize, localFileSizeUnit),
            R.string.btn_cancel,
            R.string.btn_delete,
            object : AlertDialogHelper.DialogCallback {
                override fun onCancel() {
                    AppLogger.i(TAG, "showDeleteDialog, onCancel")
                }

                // Besides deleting, confirming resets the use type to 0 and reports the switch as
                // off with reason delete.
                override fun onConfirm() {
                    AppLogger.i(TAG, "showDeleteDialog, onConfirm")
                    viewModel?.clearAll()
                    viewModel?.setOfflinePkgUseType(0)

                    UIController.setLLMUserState(detectName, 1)
                    UIController.track(
                        "ai_settings",
                        "local_llm_switch",
                        hashMapOf(
                            "name" to detectName,
                            "switch" to "0",
                            "timestamp" to System.currentTimeMillis().toString(),
                            "reason" to "delete",
                        )
                    )
                }

                override fun onDismiss() {
                    AppLogger.i(TAG, "showDeleteDialog, onDismiss")
                    deleteDialogShowing = false
                }
            })
        // button1 is the dialog's positive (delete) button; it is recolored only if the helper
        // created a dialog.
        dialogHelper.dialog?.findViewById<Button>(android.R.id.button1)
            ?.setTextColor(Color.parseColor("#E3665D"))
    }

    /**
     * Maps one detail update onto the views. downloadState sets the use-type enabling and the
     * button text and state, versionState sets the tip, and downloadInfo may open the download
     * dialog. A null update changes nothing.
     */
    fun handleDownloadState(data: AIGCDetailData?) {
        if (data == null) return

        // Only downloadState 4 enables the use-type entry. This part goes through runOnMain, while
        // the rest runs on the caller's thread.
        runOnMain {
            useTypePref?.apply {
                if (data.downloadState == 4) {
                    isEnabled = true
                } else {
                    isEnabled = false
                }
            }
        }

        when (data.downloadState) {
            1, 5 -> {
                downloadButton?.let { btn ->
                    if (btn.state != 0) {
                        btn.setTextId(R.string.btn_download)
                        btn.state = 0
                        btn.progress = 0.0f
                    }
                }
                updateSizeText(CommonUtils.formatByteSize(getAIGCActivity(), data.totalSize))
            }
            2 -> {
                downloadButton?.let { btn ->
                    val progressText = String.format("%.1f", data.downloadedPercentage)
                    // Progress is only shown once the button is already in the downloading state
                    if (btn.state == 1) {
                        // For example, 42.36 is shown as "42.4%". The first update in this state
                        // only switches the button to 1, and the text follows on the next update.
                        btn.setText(progressText + "%")
                        btn.progress = data.downloadedPercentage
                    }
                    btn.state = 1
                }
                updateSizeText(CommonUtils.formatByteSize(getAIGCActivity(), data.totalSize))
            }
            3 -> {
                downloadButton?.let { btn ->
                    btn.setText(getAIGCActivity().getString(R.string.tip_installing))
                    btn.state = 3
                }
                updateSizeText(CommonUtils.formatByteSize(getAIGCActivity(), data.totalSize))
            }
            // downloadState 4 gives a delete button in state 5, and 6 gives a download button in
            // state 4. States not listed, such as 0, leave the button and size text unchanged.
            4 -> {
                downloadButton?.let { btn ->
                    btn.setTextId(R.string.btn_delete)
                    btn.state = 5
                }
                updateSizeText(CommonUtils.formatByteSize(getAIGCActivity(), data.totalSize))
            }
            6 -> {
                downloadButton?.let { btn ->
                    btn.setTextId(R.string.btn_download)
                    btn.state = 4
                }
                updateSizeText(CommonUtils.formatByteSize(getAIGCActivity(), data.totalSize))
            }
        }

        when (data.versionState) {
            // versionState 0 still sets the text and color but hides the tip, 1 shows it in the
            // normal color, and 2 shows the updated text in the warning color.
            0 -> {
                tipText?.apply {
                    setText(R.string.settings_local_aigc_file_check_tip)
                    setTextColor(normalTextColor)
                    visibility = View.GONE
                }
            }
            1 -> {
                tipText?.apply {
                    setText(R.string.settings_local_aigc_file_check_tip)
                    setTextColor(normalTextColor)
                    visibility = View.VISIBLE
                }
            }
            2 -> {
                tipText?.apply {
                    setText(R.string.settings_local_aigc_file_updated_tip)
                    setTextColor(warningTextColor)
                    visibility = View.VISIBLE
                }
            }
        }

        // The dialog opens only when downloadInfo is present and its first value is true.
        if (data.downloadInfo != null
            && data.downloadInfo!!.first) {
            viewModel?.showDownloadDialog(getAIGCActivity(), false)
        }
    }

    /**
     * Fills the size label with the number and its unit as two format arguments; it does nothing
     * while sizeText is unset.
     */
    fun updateSizeText(size: kotlin.Pair<String, String>) {
        sizeText?.let {
            it.text = getAIGCActivity().getString(R.string.settings_local_aigc_file_size, size.first, size.second)
        }
    }

    /**
     * The download button's click, by the state handleDownloadState gave it: 0 (download) and 4
     * (failed) open the download dialog, 1 (downloading) cancels, 5 (installed) asks to delete the
     * local files; 3 (installing) does nothing.
     */
    fun onClickButton(view: View) {
        // Clicks before initPreferences has created a view model are ignored.
        val vm = viewModel ?: return
        when ((view as RensaLiaDownloadButton).state) {
            0, 4 -> vm.showDownloadDialog(getAIGCActivity(), false)
            1 -> UIController.cancelByName(vm.getOapKey())
            // The size is read from the local file at click time for the dialog text.
            5 -> CommonUtils.formatByteSize(getAIGCActivity(), UIController.getLocalFileSize(vm.getOapKey()))
                .let { showDeleteDialog(it.first, it.second) }
        }
    }

    fun showToastMain(toastRes: Int) {
        runOnMain {
            Toast.makeText(getAIGCActivity(), toastRes, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppLogger.d(TAG, "OnCreate")

        // The preferences are added here rather than in onCreatePreferences, which only logs, so
        // they exist when onCreateView runs initPreferences.
        addPreferencesFromResource(R.xml.fragment_aigc_detail)

        // Without privacy agreement the privacy dialog is shown, but the screen still loads.
        if (!AISettings.isPrivacyAgreed(getAIGCActivity())) {
            UIController.showPrivacyDialog(
                getAIGCActivity(),
                null,
                getAIGCActivity().getPackageName(),
                "llm"
            )
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        AppLogger.d(TAG, "onCreatePreferences")
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        AppLogger.i(TAG, "onCreateView")
        val rootView = super.onCreateView(layoutInflater, container, savedInstanceState)
        if (savedInstanceState != null) {
            // Restore the flag before initPreferences, which reads it to reopen the dialog.
            deleteDialogShowing = savedInstanceState.getBoolean("ai::key::delete_dialog_showing", false)
        }
        initPreferences()
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        AppLogger.i(TAG, "onDestroy")
        // Drops any callbacks or messages still queued on the main-thread handler.
        mainHandlerLazy.value.removeCallbacksAndMessages(null)
    }

    val mainHandlerLazy = lazy { Handler(Looper.getMainLooper()) }

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val key = preference?.key ?: return false
        // A value that is not a Boolean counts as false.
        val toggleState = newValue as? Boolean ?: false

        AppLogger.i(TAG, "onPreferenceChange: $key=$toggleState")

        if (key == "ai::key::pref::aigc_switch") {
            // The switch is set under the view model's name and then tracked with reason user.
            // Returning true accepts the change, while any other key is rejected with false.
            viewModel?.let {UIController.setLocalDetectSwitch(it.detectName, toggleState, false)}
            UIController.track(
                "ai_settings",
                "local_llm_switch",
                hashMapOf(
                    "name" to detectName,
                    "switch" to if (toggleState) "1" else "0",
                    "timestamp" to System.currentTimeMillis().toString(),
                    "reason" to "user",
                )
            )

            return true
        }
        return false
    }

    @SuppressLint("RestrictedApi", "ResourceType", "RepeatOnLifecycleWrongUsage")
    override fun onResume() {
        super.onResume()

        // A refresh request from the activity rebuilds the view model and collectors.
        if (getAIGCActivity().needRefresh) {
            initPreferences()
        }

        // Posting queues the runnable on the button's UI thread instead of running it inside
        // onResume.
        downloadButton?.let { btn ->
            btn.post(MultiDispatchRunnable(this@AIGCDetailFragment, btn, 1))
        }

        AppLogger.i(TAG, "onResume $detectName")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Same key that onCreateView reads back.
        outState.putBoolean("ai::key::delete_dialog_showing", deleteDialogShowing)
    }

    override fun onStop() {
        super.onStop()
        AppLogger.i(TAG, "onStop")
    }
}
