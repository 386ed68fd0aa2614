/*
 * Keeps feature switches in a Preferences DataStore: per-feature local detect switches as ints,
 * and the LLM and WLAN update switches as booleans. initialize must run before any getter, because
 * getters dereference dataStore with !!, while setters quietly do nothing if it is still null.
 * Setters launch their write on DefaultThreadScope.DEFAULT and return before it lands. Getters
 * return Flows that emit again on every change. Detect names map to keys through the same table in
 * the setter and getter, so writes and reads agree.
 */
package com.oplus.rensalia.base.compat

import android.app.Application
import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

object SettingsDataStore {

    private const val TAG = "SettingsDataStore"

    /**
     * Null until initialize runs; setters skip their write while it is null, and getters throw.
     */
    private var dataStore: DataStore<Preferences>? = null

    object PreferenceKeys {
        val aiCallKey = intPreferencesKey("key_local_ai_call")
        val aiRemoveKey = intPreferencesKey("key_local_ai_remove")
        val aiCaptionKey = intPreferencesKey("key_local_ai_caption")
        val aiCaptionCardKey = intPreferencesKey("key_local_ai_caption_card")
        val llmSwitchKey = booleanPreferencesKey("key_global_llm_switch")
        val wlanUpdateSwitchKey = booleanPreferencesKey("key_global_wlan_update_switch")
    }

    fun initialize(context: Context) {
        dataStore = PreferenceDataStoreFactory.create(
            produceFile = {
                val deviceContext = if (context is Application) context else context.applicationContext
                deviceContext.preferencesDataStoreFile("rensalia_settings_datastore")
            }
        )
    }

    @JvmStatic
    fun setLlmSwitchStatus(enable: Boolean) {
        LogUtil.i(TAG, "setLlmSwitchStatus: $enable")
        // The write is not awaited, so a getter Flow collected right after this call can still
        // emit the previous value first.
        DefaultThreadScope.DEFAULT.launch {
            dataStore?.edit { preferences ->
                preferences[PreferenceKeys.llmSwitchKey] = enable
            }
        }
    }

    @JvmStatic
    fun setLocalDetectSwitch(switchState: Int, detectName: String) {
        LogUtil.i(TAG, "detectName: $detectName $switchState")
        // Any other detect name keeps its switch under its own key.
        val nameKey = when (detectName) {
            "aigc_sdinpainting" -> PreferenceKeys.aiRemoveKey
            "aigc_call_summary" -> PreferenceKeys.aiCallKey
            "ai_caption_card" -> PreferenceKeys.aiCaptionCardKey
            "ai_caption" -> PreferenceKeys.aiCaptionKey
            else -> intPreferencesKey("key_local_$detectName")
        }
        DefaultThreadScope.DEFAULT.launch {
            dataStore?.edit { preferences ->
                preferences[nameKey] = switchState
            }
        }
    }

    fun setWlanUpdateSwitchStatus(enable: Boolean) {
        DefaultThreadScope.DEFAULT.launch {
            dataStore?.edit { preferences ->
                preferences[PreferenceKeys.wlanUpdateSwitchKey] = enable
            }
        }
    }

    fun getLlmSwitchStatus(): Flow<Boolean> {
        // An absent key reads as true, so the LLM switch counts as on until it is explicitly set
        // to false.
        return dataStore!!.data.map { preferences ->
            preferences[PreferenceKeys.llmSwitchKey] ?: true
        }
    }

    fun getLocalDetectSwitch(
        nameKey: Preferences.Key<Int>,
        detectName: String,
        defaultSwitchValue: Int,
        isDqaVersion: Boolean,
    ): Flow<Int> {
        // When the key is absent, the compat default is written unless a value was stored first.
        // Later emissions carry the stored value, so this branch only runs until a write lands.
        return dataStore!!.data.map { preferences ->
            preferences[nameKey] ?: run {
                // Nothing stored yet: persist the compat default, then report it
                val defaultSwitch =
                    SwitchCompat.getLocalLLMSwitch(detectName, defaultSwitchValue, true)
                // This edit suspends inside map, and the write it makes triggers a new emission
                // that carries the stored value. The null check keeps it from overwriting a value
                // stored between this read and this edit.
                dataStore?.edit { stored ->
                    if (stored[nameKey] == null) {
                        stored[nameKey] = defaultSwitch
                    }
                }
                // Only this first-read branch reduces the value. For example, a non-DQA default of
                // 3 emits 3 % 2 = 1 here, while 3 is what gets stored and emitted on later reads.
                if (!isDqaVersion) {
                    defaultSwitch % 2
                } else {
                    defaultSwitch
                }
            }
        }
    }

    /**
     * Reads the detect name's switch under the same key setLocalDetectSwitch writes it to.
     */
    fun getLocalDetectSwitch(detectName: String, defaultSwitchValue: Int, isDqaVersion: Boolean): Flow<Int> {
        // This table must stay identical to the one in setLocalDetectSwitch; otherwise reads and
        // writes use different keys.
        val nameKey = when (detectName) {
            "aigc_sdinpainting" -> PreferenceKeys.aiRemoveKey
            "aigc_call_summary" -> PreferenceKeys.aiCallKey
            "ai_caption_card" -> PreferenceKeys.aiCaptionCardKey
            "ai_caption" -> PreferenceKeys.aiCaptionKey
            else -> intPreferencesKey("key_local_$detectName")
        }
        return getLocalDetectSwitch(nameKey, detectName, defaultSwitchValue, isDqaVersion)
    }

    fun getWlanUpdateSwitchStatus(defaultValue: Boolean): Flow<Boolean> {
        // An absent key yields the caller's defaultValue without storing it, so every read repeats
        // that default until a write lands.
        return dataStore!!.data.map { preferences ->
            preferences[PreferenceKeys.wlanUpdateSwitchKey] ?: defaultValue
        }
    }
}
