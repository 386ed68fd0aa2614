package com.oplus.nearx.track.internal.storage.sharedprefs

import com.oplus.nearx.track.internal.common.content.AppContextProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * Hands out one PreferenceStorage per file: a shared one for the SDK and one per appId.
 */
internal object SharePreferenceHelper {
    private const val FILE_PREFIX = "track_sdk_preferences"

    private val storages = ConcurrentHashMap<String, PreferenceStorage>()

    fun getDefault(): PreferenceStorage = getStorage(FILE_PREFIX)

    fun getSharePreference(appId: Long): PreferenceStorage = getStorage("${FILE_PREFIX}_$appId")

    private fun getStorage(fileName: String): PreferenceStorage {
        val name = AppContextProvider.dbPrefix + fileName
        return storages.getOrPut(name) { SharedPreferenceImpl(AppContextProvider.getContext(), name) }
    }
}
