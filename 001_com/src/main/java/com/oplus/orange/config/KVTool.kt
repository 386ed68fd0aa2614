/*
 * Reads install-manifest data and trash-cleanup flags from two OKVRW key-value stores opened at
 * construction. The manifest store keeps a flag, a root directory, a set of ids and one
 * JSON-encoded Configurations per id key. parse assembles these into a ResManifest, but only while
 * the flag is set. The manifest accessors are synchronized on the instance, so reads of the id set
 * and its entries cannot interleave with deleteManifest. The trash methods are not synchronized.
 */
package com.oplus.orange.config

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.orange.utils.Utils

class KVTool(context: Context) {
    private val manifestKV: KeyValueStore
    private val presetsKV: KeyValueStore
    /**
     * Replaced with a fresh copy of the stored id set on every configurationList read.
     */
    private var idSets: MutableSet<String>? = null

    init {
        OKVRW.init(context)
        manifestKV = OKVRW.getRW("orange_installs")
        presetsKV = OKVRW.getRW("orange_presets")
        LogUtil.i(TAG, "init ${manifestKV} ${presetsKV}")
    }

    @get:Synchronized
    private val resRootDir: String?
        get() = manifestKV.getString(KEY_OUT_DIR, null)

    @Synchronized
    private fun hasManifest(): Boolean {
        return manifestKV.getBoolean(KEY_MANIFEST_FLAG, false)
    }

    @Synchronized
    fun parse(): ResManifest? {
        var result: ResManifest? = null
        if (hasManifest()) {
            result = ResManifest()
            result.rootDir = resRootDir

            // This local shadows the property, and reading it runs the synchronized getter. A
            // missing id set gives null, which is replaced with an empty list.
            var configurationList = configurationList
            if (configurationList == null) {
                configurationList = ArrayList()
            }
            result.configurationList = configurationList
        }
        return result
    }

    @get:Synchronized
    val configurationList: ArrayList<Configurations>?
        get() {
            // toMutableSet gives this class its own copy rather than the store's set.
            idSets = manifestKV.getStringSet(KEY_ID_LIST, null)?.toMutableSet()
            return idSets?.let { ids ->
                val configs = ArrayList<Configurations>()
                for (id in ids) {
                    // An id is skipped when it has no stored entry or its parse yields null, so
                    // the list can be shorter than the id set.
                    getConfigurations(id)?.let(configs::add)
                }
                configs
            }
        }

    @Synchronized
    fun getConfigurations(id: String): Configurations? {
        val configStr = manifestKV.getString(id, null)
        return configStr?.let {
            // The anonymous TypeToken subclass keeps the Configurations type for the JSON parser.
            val type = object : TypeToken<Configurations>() {}.type
            (Utils.parseJsonWithStr(it, type) as Configurations?)?.also { config ->
                LogUtil.debug(TAG, "getConfigurations $id -> $config")
            }
        }
    }

    @Synchronized
    fun deleteManifest() {
        if (!hasManifest()) {
            return
        }
        // clear wipes the whole manifest store: the flag, the root directory, the id set and every
        // per-id entry.
        manifestKV.clear()
    }

    fun clearTrashList() {
        // Writes null to both the string-valued trash key and the set-valued trash key.
        presetsKV.putString(KEY_REGION_TRASH_LIST, null)
        presetsKV.putStringSet(KEY_TRASH_LIST, null)
    }

    fun setCleanTrashFile(clean: Boolean) {
        presetsKV.putBoolean(KEY_HAS_CLEAR_TRASH_FILE, clean)
    }

    fun isCleanTrashFile(): Boolean {
        // The result is inverted: after setCleanTrashFile(true) this returns false, and it returns
        // true when the flag was never written.
        return !presetsKV.getBoolean(KEY_HAS_CLEAR_TRASH_FILE, false)
    }

    companion object {
        private const val TAG = "KVTool"
        private const val KEY_ID_LIST = "orange-id-list"
        private const val KEY_OUT_DIR = "out-dir"
        private const val KEY_MANIFEST_FLAG = "manifest-flag"
        private const val KEY_TRASH_LIST = "orange-trash-list"
        private const val KEY_HAS_CLEAR_TRASH_FILE = "orange-has-clear-trash-file"
        private const val KEY_REGION_TRASH_LIST = "orange-region-trash-list"
    }
}
