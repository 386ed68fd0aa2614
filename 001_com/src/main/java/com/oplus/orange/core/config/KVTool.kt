/*
 * Persists the resource manifest and presets in two key-value stores. The manifest store holds one
 * JSON entry per configuration id, a root-dir key, an id set and a flag. updateManifest writes all
 * of these and sets the flag, while parse reads them back only when the flag is set and rebuilds
 * the cached id set on the way. Every public method is synchronized on the instance.
 */
package com.oplus.orange.core.config

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.oplus.orange.core.utils.OrangeLog
import com.oplus.orange.core.utils.Utils
import kvfactory.StoreFactory
import kvstore.KeyValueStore

internal class KVTool(context: Context) {
    private val manifestKV: KeyValueStore
    private val presetsKV: KeyValueStore
    /**
     * Stays null until parse or updateManifest fills it, so until then updateOrAddConfigurations
     * writes the entry but leaves the stored id set alone.
     */
    private var idSets: MutableSet<String>? = null

    init {
        StoreFactory.setup(context)
        manifestKV = StoreFactory.open("orange_installs")
        presetsKV = StoreFactory.open("orange_presets")
        OrangeLog.i(TAG, "init $manifestKV $presetsKV")
    }

    @Synchronized
    fun deleteConfigurations(id: String) {
        // Drops the id from the cached set only; putIds is not called here.
        idSets?.remove(id)
        manifestKV.putString(id, null)
    }

    @Synchronized
    fun getPresets(scheme: String): Presets? {
        // Keys are the prefix plus the scheme, so scheme "assets" reads key "presets_assets"; a
        // missing key returns null.
        val presetsJson = presetsKV.getString(KEY_PRESETS_SUFFIX + scheme) ?: return null
        return Utils.parseJsonWithStr(presetsJson, object : TypeToken<Presets>() {}.type)
    }

    @Synchronized
    fun parse(): ResManifest? {
        if (!hasManifest()) {
            return null
        }
        val resManifest = ResManifest()
        resManifest.rootDir = getResRootDir()
        // When the flag is set but no ids come back, the result is still a manifest, with an empty
        // list.
        resManifest.configurationList = getConfigurationList() ?: ArrayList()
        return resManifest
    }

    @Synchronized
    fun setPresets(p: Presets) {
        presetsKV.putString(KEY_PRESETS_SUFFIX + p.scheme, Utils.toJson(p))
    }

    @Synchronized
    fun updateManifest(m: ResManifest?) {
        // With a null manifest, the root dir is stored as null, the id set becomes empty and the
        // flag is set to false.
        manifestKV.putString(KEY_OUT_DIR, m?.rootDir)
        val configurationIds = HashSet<String>()
        m?.configurationList?.forEach {
            // Each configuration is stored as JSON under its own id; a duplicate id overwrites the
            // earlier entry, and the set keeps it once.
            manifestKV.putString(it.id, Utils.toJson(it))
            configurationIds.add(it.id)
        }
        idSets = configurationIds
        manifestKV.putIds(configurationIds)
        manifestKV.setFlag(m != null)
    }

    @Synchronized
    fun updateOrAddConfigurations(configurations: Configurations) {
        // A new id is appended and the whole set persisted only when the cache is loaded; a known
        // id just has its JSON replaced.
        idSets?.let {
            if (!it.contains(configurations.id)) {
                it.add(configurations.id)
                manifestKV.putIds(it)
            }
        }
        manifestKV.putString(configurations.id, Utils.toJson(configurations))
    }

    @Synchronized
    private fun getConfigurationList(): ArrayList<Configurations>? {
        // Reloads the cache from the store's keys; any id whose lookup yields null is skipped.
        idSets = manifestKV.keys()?.toMutableSet()
        return idSets?.let {
            ArrayList<Configurations>().apply {
                it.forEach { id ->
                    val configurations = getConfigurations(id)
                    configurations?.let { c ->
                        add(c)
                    }
                }
            }
        }
    }

    @Synchronized
    private fun getConfigurations(id: String): Configurations? {
        val configurationsJson = manifestKV.getString(id) ?: return null
        return Utils.parseJsonWithStr(configurationsJson, object : TypeToken<Configurations>() {}.type)
    }

    @Synchronized
    private fun getResRootDir(): String? {
        return manifestKV.getString(KEY_OUT_DIR)
    }

    @Synchronized
    private fun hasManifest(): Boolean {
        return manifestKV.hasFlag()
    }

    companion object {
        private const val TAG = "KVTool"

        private const val KEY_OUT_DIR = "out-dir"

        private const val KEY_MANIFEST_FLAG = "manifest-flag"

        private const val KEY_ID_LIST = "orange-id-list"

        private const val KEY_PRESETS_SUFFIX = "presets_"
    }
}
