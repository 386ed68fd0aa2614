/*
 * Keeps a key-value store backed by a Preferences DataStore, with an in-memory map of entries that
 * each put fills synchronously before handing the write to putValueAsync. Reads check the map
 * first. Until preload has run, a miss is read from the store by blocking the caller on a read
 * queued through runRW. After preloadCache copies the store's snapshot into the map and sets
 * preloaded, keys, count and misses are answered from the map alone, and hits refresh their entry
 * through getValueAsync. Removes and clears drop map entries before queuing the matching store
 * edit.
 */
package com.oplus.okvrw.cdatastore

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.oplus.okvrw.datastore.DataStoreRW
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

internal class CDataStoreRW(context: Context, name: String, migrate: Boolean, multiProcess: Boolean) :
    DataStoreRW(context, name, migrate, multiProcess) {
    companion object {
        const val MODE = Context.MODE_PRIVATE
    }

    val description = "CDataStoreRW(${name})"
    /**
     * Maps a key name to its typed Preferences key and last known value; it is touched both by
     * callers' threads and by work run through runRW.
     */
    val cache = ConcurrentHashMap<String, PreferenceEntry>()

    /**
     * Set only at the end of preloadCache; volatile so other threads see it once the map is
     * filled.
     */
    @Volatile
    var preloaded = false

    override fun clear() {
        // The map is emptied first, so reads in this instance stop returning old values before the
        // store edit runs.
        cache.clear()
        runRW {
            dataStore.edit { it.clear() }
        }
    }

    @SuppressLint("NewApi")
    override fun keys(): List<String> {
        // Before preload, the map holds only this instance's puts, so the full key list comes from
        // the superclass.
        return if (preloaded) {
            Collections.list(cache.keys())
        } else {
            super.keys()
        }
    }

    override fun remove(key: String) {
        cache.remove(key)
        runRW {
            // Preferences keys compare by name, so this removes the value under key whatever its
            // type.
            dataStore.edit { it.remove(stringPreferencesKey(key)) }
        }
    }

    override fun count(): Long {
        return if (preloaded) {
            cache.size.toLong()
        } else {
            super.count()
        }
    }

    override fun putString(key: String, value: String?): Boolean {
        // Each put returns true at once; the store write happens later and its outcome is not
        // reported here.
        storeValue(value, key) { (stringPreferencesKey(key)) }
        return true
    }

    override fun getString(key: String, defValue: String?): String? {
        return resolveValue(key) {
            stringPreferencesKey(key)
        } ?: defValue
    }

    override fun putStringSet(key: String, value: Set<String>?): Boolean {
        storeValue(value, key) { (stringSetPreferencesKey(key)) }
        return true
    }

    override fun getStringSet(key: String, defValue: Set<String>?): Set<String>? {
        return resolveValue(key) {
            stringSetPreferencesKey(key)
        } ?: defValue
    }

    override fun checkKey(value: Int, key: String): Boolean {
        storeValue(value, key) { intPreferencesKey(key) }
        return true
    }

    override fun getInt(key: String, defValue: Int): Int {
        return (resolveValue(key) { intPreferencesKey(key) }) ?: defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return resolveValue(key) { floatPreferencesKey(key) } ?: defValue
    }

    override fun putLong(key: String, value: Long): Boolean {
        storeValue(value, key) { (longPreferencesKey(key)) }
        return true
    }

    override fun getLong(key: String, defValue: Long): Long {
        return (resolveValue(key) { longPreferencesKey(key) }) ?: defValue
    }


    override fun putBoolean(key: String, value: Boolean): Boolean {
        storeValue(value, key) { booleanPreferencesKey(key) }
        return true
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return resolveValue(key) { booleanPreferencesKey(key) } ?: defValue
    }

    // Once preloaded, values come from the cache (refreshed in the background); otherwise from the store.
    fun <T> resolveValue(key: String, keyBuilder: () -> Preferences.Key<T>): T? {
        val preferenceEntry = cache[key]

        // An existing entry's key is used instead of the built one, so the key recorded at first
        // put or preload is reused.
        val preferenceKey: Preferences.Key<T> = preferenceEntry?.key as? Preferences.Key<T> ?: keyBuilder()
        val value = preferenceEntry?.value as T?
        return if (preloaded) {
            // After preload, a miss means the store had no value, so the default is returned
            // without reading the store.
            if (value == null) {
                null
            } else {
                getValueAsync(preferenceKey) {
                    // The cached value is returned now; a fresher store value only updates the
                    // entry for later reads.
                    cache[key]?.value = it
                }
                value
            }
        } else {
            // A value put by this instance is in the cache before its asynchronous write lands. A
            // miss is read after the writes, removes and clears queued before it have landed.
            value ?: runBlocking {
                val read = CompletableDeferred<T?>()
                runRW {
                    // runCatching turns a failed read into an exceptional completion, so await
                    // rethrows the failure in the caller.
                    read.completeWith(runCatching { dataStore.data.firstOrNull()?.get(preferenceKey) })
                }
                read.await()
            }
        }
    }

    override fun toString(): String = description

    override fun preload() {
        runRW { preloadCache() }
    }

    private suspend fun preloadCache() {
        Log.i(description, "preload start")
        val start = System.currentTimeMillis()
        val allPreferences = dataStore.data.firstOrNull()
        allPreferences?.asMap()?.forEach { (key, value) ->
            if (cache[key.name] == null) {
                cache[key.name] = PreferenceEntry(key, value)
            }
        }
        // Set even when the store gave no snapshot, after which every miss returns null.
        preloaded = true
        val end = System.currentTimeMillis()
        Log.i(description, "preload end cost ${end - start}")
    }

    private fun cacheAll(preferences: Preferences) {
        // Unlike preloadCache, overwrites every existing entry with the snapshot's value.
        preferences.asMap().forEach { entry ->
            val key = entry.key
            val value = entry.value
            cache[key.name] = PreferenceEntry(key, value)
        }
    }

    /**
     * Putting null caches a null value, which resolveValue treats as a miss.
     */
    fun <T> storeValue(
        value: T?,
        key: String,
        keyBuilder: () -> Preferences.Key<T>
    ) {
        val preferenceKey = cache[key]?.key as? Preferences.Key<T> ?: keyBuilder()
        preferenceKey.apply {
            // A new entry is created on the first put; later puts change the existing entry in
            // place.
            if (cache[key] == null) {
                cache[key] = PreferenceEntry(this, value)
            } else {
                cache[key]?.apply {
                    this.key = preferenceKey
                    this.value = value
                }
            }

        }

        // Example: putLong("n", 7) caches 7 under a long key first, so getLong("n", 0) returns 7
        // even before this write lands.
        putValueAsync(preferenceKey, value)
    }

}
