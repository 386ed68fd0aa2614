/*
 * Settings detail page for one AI unit. The unit name and title come from a data bundle in the
 * launching intent, and fall back to values saved in OKVRW storage by an earlier entry. onCreate
 * and onNewIntent both call resolveTitleAndName to set the toolbar title. onNewIntent replaces the
 * stored intent first, so the new extras are the ones read, and raises the flag that needRefresh
 * hands out once.
 */
package com.oplus.aiunit.settings

import android.content.Intent
import android.os.Bundle
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.compat.RensaLiaOwnerStatus
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.PackageUtil
import com.oplus.okvrw.OKVRW

class AIGCDetailActivity : com.oplus.ai.ui.base.BaseSettingsActivity() {

    /**
     * Set only by onNewIntent and cleared by the needRefresh getter.
     */
    private var fromNewIntent = false

    /** True once after a new intent: the fragment then rebuilds its page for the new extras. */
    val needRefresh: Boolean
        get() = fromNewIntent.also { fromNewIntent = false }
    /**
     * Kept when no branch of resolveTitleAndName assigns a title, for instance on a supported
     * device with no title in the intent and a unit name other than the two handled ones.
     */
    private var titleId: Int = R.string.settings_local_aigc_title
    private var detectName = "aigc_sdinpainting"

    /**
     * Created on first use, so storage is opened only once a title is resolved.
     */
    private val okvrwStorage by lazy {
        OKVRW.getRW("UI-Settings")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rensalia_detail_aigc_activity)

        val (resolvedDetectName, resolvedTitleId) = resolveTitleAndName()
        AppLogger.d("AIGCDetailActivity", "onCreate $resolvedDetectName, $resolvedTitleId")

        setToolbarTitle(resolvedTitleId)
        addWindowInsetsListener()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        fromNewIntent = true
        setIntent(intent)

        val (_, resolvedTitleId) = resolveTitleAndName()
        setToolbarTitle(resolvedTitleId)
    }

    /**
     * 解析 Intent 中的标题和检测名称。检测名称优先从 Intent 中获取，为空时从 OKVRW 存储取上次值；
     * Intent 中未携带标题（-1）且支持智能语音或语音速记时，按检测名称确定标题，否则优先使用 Intent 中的标题，缺省时从 OKVRW 存储取上次值。
     *
     * @return Pair<String, Int> - 检测名称和标题 ID
     */
    fun resolveTitleAndName(): Pair<String, Int> {
        val intent = intent
        val dataBundle = intent?.getBundleExtra(KEY_ACTIVITY_INTENT_DATA)
        val intentTitleId = dataBundle?.getInt(KEY_AIGC_TITLE_ID, -1)
        val intentDetectName = dataBundle?.getString(KEY_UNIT_NAME, "")

        val okvrwStore = okvrwStorage
        // A null or empty unit name falls back to the saved one. A non-empty one is saved, so a
        // later entry without extras reopens the same unit.
        detectName = if (!intentDetectName.isNullOrEmpty()) {
            okvrwStore.putString(LAST_ENTRY_DETECT_NAME, intentDetectName)
            intentDetectName
        } else {
            okvrwStore.getString(LAST_ENTRY_DETECT_NAME, "aigc_sdinpainting") ?: "aigc_sdinpainting"
        }
        val smartVoiceSupported = if (PackageUtil.isModelAllowed()) {
            PackageUtil.getMetadataInt(this, "global_summary_support")?.let { it >= 3 } ?: false
        } else {
            false
        }
        val voiceScribeSupported = if (PackageUtil.isModelAllowed()) {
            val voiceScribe = PackageUtil.getMetadataInt(this, "support_ai_voiceScribe")
            voiceScribe != null && voiceScribe >= 1 && RensaLiaOwnerStatus.osVersion.value >= 35
        } else {
            false
        }

        // A missing bundle gives a null title id, not -1, so this branch needs a bundle that lacks
        // a title id. Example: title -1, voice scribe supported and unit aigc_call_summary give
        // the voice scribe title; with only smart voice supported, the smart voice title.
        if (intentTitleId == -1 && (smartVoiceSupported || voiceScribeSupported)) {
            if (detectName == "aigc_sdinpainting") {
                titleId = R.string.guide_activity_boot_title_album_new
            } else if (detectName == "aigc_call_summary") {
                titleId = if (voiceScribeSupported) {
                    R.string.guide_activity_boot_title_voice_scribe
                } else {
                    R.string.guide_activity_boot_title_smart_voice
                }
            }
            okvrwStore.checkKey(titleId, LAST_ENTRY_TITLE_ID)
        } else {
            // An explicit title wins. Without one, the saved title is used, defaulting to the new
            // album title.
            titleId = if (intentTitleId != null && intentTitleId != -1) {
                okvrwStore.checkKey(intentTitleId, LAST_ENTRY_TITLE_ID)
                intentTitleId
            } else {
                okvrwStore.getInt(LAST_ENTRY_TITLE_ID, R.string.guide_activity_boot_title_album_new)
            }
        }
        return Pair(detectName, titleId)
    }

    companion object {
        private const val KEY_ACTIVITY_INTENT_DATA = "ai::key::activity_intent_data"
        private const val KEY_AIGC_TITLE_ID = "ai::key::aigc_title_id"
        private const val KEY_UNIT_NAME = "package::unit_name"
        private const val LAST_ENTRY_DETECT_NAME = "last_aigc_detail_detect_name"
        private const val LAST_ENTRY_TITLE_ID = "last_aigc_detail_title_id"
    }
}
