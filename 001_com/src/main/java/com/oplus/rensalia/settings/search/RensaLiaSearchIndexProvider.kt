/*
 * Feeds settings search through the three cursor queries of OplusSearchIndexablesProvider.
 * queryXmlResources emits one row per indexEntries element and pairs it by position with
 * intentActions and activityClassNames. queryRawData emits rows built with buildRow.
 * queryNonIndexableKeys lists the keys that search should hide. Strings are resolved through
 * localizedContext, which switches to the first system locale when it differs from the resources
 * locale. UIController decides which rows appear: the light-OS check, whether the LLM settings
 * list is non-empty, and whether it contains feature names.
 */
package com.oplus.rensalia.settings.search

import android.app.LocaleManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.MatrixCursor
import searchindex.SearchIndexColumns
import searchindex.XmlIndexEntry
import com.oplus.ai.settingsui.R
import com.oplus.ai.ui.base.util.AppLogger
import com.oplus.ai.ui.base.util.CommonUtils
import com.oplus.rensalia.settings.common.UIController
import com.oplus.settingslib.provider.OplusSearchIndexablesProvider

open class RensaLiaSearchIndexProvider : OplusSearchIndexablesProvider() {
    /**
     * Chooses the title prefix shared by all rows. Both flags true gives settings_search_ui_ai,
     * and large model alone gives settings_search_ui_breeno_ai. Any other case, including AI enter
     * without large model, gives guide_activity_boot_title_breeno.
     */
    private object TitleIdResolver {
        fun getTitleResId(): Int {
            val isSupportLargeModel = UIController.isSupportLargeModel()
            val isSupportAIEnter = UIController.isSupportAIEnter()
            AppLogger.debug(
                TAG, "LITTLE_BU_ASSISTANT_STRING_ID get isSupportAI : " + isSupportAIEnter
                        + ", isSupportLargeModel : " + isSupportLargeModel
            )
            return when {
                isSupportAIEnter && isSupportLargeModel -> R.string.settings_search_ui_ai
                isSupportLargeModel -> R.string.settings_search_ui_breeno_ai
                else -> R.string.guide_activity_boot_title_breeno
            }
        }
    }

    /**
     * 构造一行原始搜索数据
     */
    private fun buildRow(
        key: String,
        localString: String,
        intentAction: String,
        contentDescription: String
    ): Array<Any?> {
        // Only indices 0, 1, 6, 8, 9, 10, 12 and 13 are filled; every other slot stays null. Index
        // 10 is null when the provider has no context.
        val row = arrayOfNulls<Any>(16)
        row[0] = 1
        row[1] = key
        row[12] = contentDescription
        row[8] = R.drawable.app_icon
        row[9] = intentAction
        row[10] = localizedContext?.packageName
        row[6] = localString
        row[13] = -1
        return row
    }

    /**
     * A getter, so each read queries LocaleManager again and may build a new configuration
     * context; nothing is cached. It returns null before a context is attached. It compares only
     * the first locale of each list, and on a mismatch it copies the resources configuration with
     * the system locale set.
     */
    private val localizedContext: Context?
        get() {
            val context = context ?: return null
            val resConfig = context.resources.configuration
            val resLocale = resConfig.locales.get(0)
            val localeManager = this.context?.getSystemService(Context.LOCALE_SERVICE) as LocaleManager
            val systemLocale = localeManager.systemLocales.get(0)
            if (systemLocale == resLocale) {
                return context
            } else {
                val newResConfig = Configuration(resConfig)
                newResConfig.setLocale(systemLocale)
                return context.createConfigurationContext(newResConfig)
            }
        }

    /**
     * Falls back to an empty string when no context is available.
     */
    private fun getLocalizedString(id: Int): String {
        val localizedContext = localizedContext
        val retStr = localizedContext?.getString(id) ?: ""
        return retStr
    }

    public override fun queryXmlResources(): MatrixCursor {
        AppLogger.debug(TAG, "queryXmlResources")
        val cursor = MatrixCursor(SearchIndexColumns.xmlResources)
        for (i in indexEntries.indices) {
            val xmlId = indexEntries[i].xmlResId
            val iconId = indexEntries[i].iconResId
            // Rebuilt on every iteration and indexed by i. Row 0 gets title;app_name and row 1
            // gets title;offline_large_model_title, joined with ";" at 205. This array,
            // intentActions and activityClassNames each hold two elements, so indexEntries must
            // not grow past two without extending all three.
            val titleId = arrayOf(
                intArrayOf(TitleIdResolver.getTitleResId(), R.string.app_name),
                intArrayOf(
                    TitleIdResolver.getTitleResId(),
                    R.string.offline_large_model_title
                )
            )
            val entries = titleId[i]
                .map { getLocalizedString(it) }
                .joinToString(";")
            val subTitleId = indexEntries[i].subTitleResId
            val intentAction =
                intentActions[i]
            val intentTargetPackage =
                localizedContext?.packageName ?: ""
            val packageClassName =
                activityClassNames[i]
            val row = arrayOf<Any?>(
                xmlId,
                iconId,
                entries,
                subTitleId,
                intentAction,
                intentTargetPackage,
                packageClassName
            )
            // The offline-model entry is skipped when there is no context or the LLM settings list
            // is empty, the same condition queryRawData uses at 252.
            if ((i == 1 && (localizedContext == null ||
                        UIController.queryLLMSettingsList().isEmpty()))
            ) {
                continue
            }
            // On light OS neither xml row is added, so the cursor comes back empty.
            if (!UIController.isLightOs()) {
                cursor.addRow(row)
            }
        }
        return cursor
    }

    public override fun queryRawData(): MatrixCursor {
        AppLogger.debug(TAG, "queryRawData")
        val cursor = MatrixCursor(SearchIndexColumns.rawData)
        // Resolved once and used as the first ";"-separated part of every row's localString.
        val titleId = TitleIdResolver.getTitleResId()
        if (!UIController.isLightOs()) {
            AppLogger.info(TAG, "add rensalia settings")
            // Key is the localized app_name, and localString is "<title>;<app_name>", with the
            // intent set to Intent.ACTION_MAIN.
            val aigcRow = buildRow(
                getLocalizedString(R.string.app_name),
                getLocalizedString(titleId) + RESULT_BUILD_STRING
                        + getLocalizedString(R.string.app_name)
                        + "",
                Intent.ACTION_MAIN,
                ""
            )
            cursor.addRow(aigcRow)
        }
        // Unlike the row above, this block does not check light OS, so the offline-model rows can
        // still appear there.
        if (localizedContext != null && !UIController.queryLLMSettingsList().isEmpty()) {
            AppLogger.info(TAG, "add local search settings")
            val localLLMRow = buildRow(
                getLocalizedString(R.string.offline_large_model_title),
                getLocalizedString(titleId) + RESULT_BUILD_STRING
                        + getLocalizedString(R.string.offline_large_model_title)
                        + "",
                INTENT_ACTION_AIGC_HOME,
                ""
            )
            cursor.addRow(localLLMRow)
            // The summary row can appear only inside the offline block. It therefore also needs a
            // non-empty queryLLMSettingsList, besides getLLMSettingsList containing
            // "aigc_call_summary".
            if (localizedContext != null &&
                UIController.getLLMSettingsList().contains("aigc_call_summary")
            ) {
                AppLogger.info(TAG, "add local search settings with summary")
                val isVoiceScribe = UIController.isAIVoiceScribe()
                val isNewSummary = UIController.isNewSummary()
                AppLogger.debug(
                    TAG, "LOCAL_SUMMARY_STRING_ID get isVoiceScribe : " + isVoiceScribe +
                            ", isNewSummary : " + isNewSummary
                )
                // Voice scribe takes precedence over new summary. For example, with both true the
                // title is guide_activity_boot_title_voice_scribe.
                val localSummaryStringId: Int = when {
                    isVoiceScribe -> R.string.guide_activity_boot_title_voice_scribe
                    isNewSummary -> R.string.guide_activity_boot_title_smart_voice
                    else -> R.string.guide_activity_boot_title_call_new
                }
                // The summary key constant goes into the contentDescription slot (index 12), while
                // localString reuses the offline-model title rather than the summary title.
                val localSummaryRow = buildRow(
                    getLocalizedString(localSummaryStringId),
                    getLocalizedString(titleId) + RESULT_BUILD_STRING
                            + getLocalizedString(R.string.offline_large_model_title)
                            + "",
                    INTENT_ACTION_AIGC_HOME,
                    NON_INDEXABLE_KEY_NAME_LOCAL_SUMMARY
                )
                cursor.addRow(localSummaryRow)
            }
        }
        return cursor
    }

    override fun queryNonIndexableKeys(): MatrixCursor {
        val localizedContext = localizedContext
        AppLogger.debug(TAG, "queryNonIndexableKeys. ${localizedContext?.packageName}")
        val nonIndexableCursor = MatrixCursor(SearchIndexColumns.nonIndexableKeys)
        val keyIds: ArrayList<String> = ArrayList()
        // Each of the first five keys is hidden when its feature name is missing from
        // getLLMSettingsList. The five ai_service keys match no condition, so they are hidden only
        // for a system clone user.
        for (key in NON_INDEXABLE_KEYS) {
            // For a system clone user every key is hidden and no feature checks run.
            if (CommonUtils.isSystemCloneUser()) {
                keyIds.add(key)
                continue
            }
            // 如果modelList中不包含对应key则将其置灰
            if (key == NON_INDEXABLE_KEY_NAME_LOCAL_SUMMARY &&
                (localizedContext == null ||
                        !UIController.getLLMSettingsList().contains(
                            "aigc_call_summary"
                        ))
            ) {
                keyIds.add(key)
                continue
            }
            if (key == NON_INDEXABLE_KEY_NAME_AI_SEARCH &&
                !UIController.getLLMSettingsList().contains(
                    "ai_caption"
                )
            ) {
                keyIds.add(key)
                continue
            }
            if (key == NON_INDEXABLE_KEY_NAME_SMART_FILL
                && !UIController.getLLMSettingsList().contains("ai_caption_card")
            ) {
                keyIds.add(key)
                continue
            }
            if (key == NON_INDEXABLE_KEY_NAME_AI_REMOVAL &&
                !UIController.getLLMSettingsList().contains(
                    "aigc_sdinpainting"
                )
            ) {
                keyIds.add(key)
                continue
            }
            if (key == NON_INDEXABLE_KEY_NAME_FILL_LIGHT &&
                !UIController.getLLMSettingsList().contains(
                    "fill_light"
                )
            ) {
                keyIds.add(key)
                continue
            }
        }
        // Rows are emitted in NON_INDEXABLE_KEYS order, with one single-column row per hidden key.
        for (keyId in keyIds) {
            nonIndexableCursor.addRow(arrayOf<Any?>(keyId))
        }
        return nonIndexableCursor
    }

    /**
     * No setup is done here; every query computes its rows on demand.
     */
    override fun onCreate(): Boolean {
        return true
    }

    companion object {
        private const val RESULT_BUILD_STRING = ";"
        private const val TAG = "RensaLiaSearchIndexProvider"
        private const val INTENT_ACTION_AIGC_HOME = "com.oplus.rensalia.intent.action.AIGCHome"
        private const val RENSALIA_SETTINGS_ACTIVITY = "com.oplus.aiunit.settings.RensaLiaSettingsActivity"
        private const val RENSALIA_AIGC_HOME_ACTIVITY = "com.oplus.aiunit.settings.AIGCHomeActivity"
        private const val NON_INDEXABLE_KEY_NAME_LOCAL_SUMMARY = "ai::settings::voice_scribe_use_type"
        private const val NON_INDEXABLE_KEY_NAME_AI_SEARCH = "ai::settings::ai_search_use_type"
        private const val NON_INDEXABLE_KEY_NAME_SMART_FILL = "ai::settings::smart_fill_use_type"
        private const val NON_INDEXABLE_KEY_NAME_AI_REMOVAL = "ai::settings::ai_remove_use_type"
        private const val NON_INDEXABLE_KEY_NAME_FILL_LIGHT = "ai::settings::fill_light_use_type"
        private const val NON_INDEXABLE_KEY_NAME_AI_SERVICE_GLOBAL_CONTROL =
            "ai::key::pref::ai_service_global_control"
        private const val NON_INDEXABLE_KEY_NAME_AI_SERVICE_AUTO_UPDATE_WLAN =
            "ai::key::pref::ai_service_auto_update_wlan"
        private const val NON_INDEXABLE_KEY_NAME_AI_SERVICE_PLUGIN_UPDATE_CHECK =
            "ai::key::pref::ai_service_plugin_update_check"
        private const val NON_INDEXABLE_KEY_NAME_AI_SERVICE_PRIVACY = "ai::key::pref::ai_service_privacy"
        private const val NON_INDEXABLE_KEY_NAME_AI_SERVICE_OPEN_SOURCE = "ai::key::pref::ai_service_open_source"
        /**
         * Indexed in parallel with indexEntries and activityClassNames: position 0 is the main
         * settings screen and position 1 is the offline-model screen.
         */
        val intentActions: Array<String> = arrayOf(
            Intent.ACTION_MAIN, INTENT_ACTION_AIGC_HOME
        )
        val activityClassNames: Array<String> = arrayOf(
            RENSALIA_SETTINGS_ACTIVITY,
            RENSALIA_AIGC_HOME_ACTIVITY
        )
        val NON_INDEXABLE_KEYS: ArrayList<String> = ArrayList<String>(
            listOf(
                NON_INDEXABLE_KEY_NAME_LOCAL_SUMMARY,
                NON_INDEXABLE_KEY_NAME_AI_SEARCH,
                NON_INDEXABLE_KEY_NAME_SMART_FILL,
                NON_INDEXABLE_KEY_NAME_AI_REMOVAL,
                NON_INDEXABLE_KEY_NAME_FILL_LIGHT,
                NON_INDEXABLE_KEY_NAME_AI_SERVICE_GLOBAL_CONTROL,
                NON_INDEXABLE_KEY_NAME_AI_SERVICE_AUTO_UPDATE_WLAN,
                NON_INDEXABLE_KEY_NAME_AI_SERVICE_PLUGIN_UPDATE_CHECK,
                NON_INDEXABLE_KEY_NAME_AI_SERVICE_PRIVACY,
                NON_INDEXABLE_KEY_NAME_AI_SERVICE_OPEN_SOURCE
            )
        )
        /**
         * Both entries use app_icon; their order fixes which position queryXmlResources treats as
         * the optional offline-model entry.
         */
        val indexEntries = arrayOf(
            XmlIndexEntry(
                R.xml.fragment_ai_service_platform,
                R.drawable.app_icon
            ),
            XmlIndexEntry(
                R.xml.fragment_offline_large_model,
                R.drawable.app_icon
            )
        )
    }
}
