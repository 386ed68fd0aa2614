/*
 * Adapts a Jetpack DataStore of Preferences to the AbsRW key-value interface. Most reads and
 * writes wrap a DataStore suspend call in runBlocking, so each put, get, remove, clear and count
 * waits on the caller's thread. Typed getters and putters build a typed Preferences key from the
 * string key and go through readValue or putValue. The async variants go through runRW, and
 * observe streams every snapshot on this instance's own flow thread.
 */
package com.oplus.okvrw.datastore

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.oplus.okvrw.base.AbsRW
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import java.util.concurrent.Executors

internal open class DataStoreRW(
    private val context: Context,
    override val name: String,
    migrate: Boolean,
    multiProcess: Boolean,
) : AbsRW() {

    /**
     * Used as the log tag and as toString(); for the name "settings" it reads
     * "DataStoreRW(settings)".
     */
    private val tag = "DataStoreRW($name)"

    /**
     * multiProcess would pick a multi-process factory so several processes can share one file;
     * DataStore 1.0.0 has none, so both branches use the single-process PreferenceDataStoreFactory.
     * Both branches use the same file, derived from name, so the data stays readable after
     * switching modes.
     */
    val dataStore: DataStore<Preferences> = if (multiProcess) {
        // When migrate is set, SharedPreferencesMigration copies entries from the
        // SharedPreferences file with the same name into this store on its first read.
        PreferenceDataStoreFactory.create(
            produceFile = {
                context.preferencesDataStoreFile(name)
            },
            migrations = if (migrate) {
                listOf(SharedPreferencesMigration(context, name))
            } else {
                emptyList()
            }
        )
    } else {
        PreferenceDataStoreFactory.create(
            produceFile = {
                context.preferencesDataStoreFile(name)
            },
            migrations = if (migrate) {
                listOf(SharedPreferencesMigration(context, name))
            } else {
                emptyList()
            }
        )
    }

        /**
         * Each instance owns its own flow thread and dispatcher, used by observe().
         */
        private val flowThread by lazy {
            // Created lazily, so the thread only exists once observe() first touches flowContext.
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "OKVRW-Flow-$name")
            }
        }
        private val flowContext by lazy {
            flowThread.asCoroutineDispatcher()
        }


    override fun checkKey(source: Int, key: String): Boolean {
        // Stores source as an Int preference under key and returns putValue's success flag.
        return putValue(intPreferencesKey(key), source)
    }

    fun <T> readValue(rk: Preferences.Key<T>): T? {
        return runBlocking {
            // firstOrNull takes the current snapshot; a missing key yields null, which the typed
            // getters replace with their default.
            dataStore.data.firstOrNull()?.get(rk)
        }
    }

    override fun clear() {
        runBlocking {
            dataStore.edit { prefs ->
                prefs.clear()
            }
        }
    }

    override fun count(): Long {
        return runBlocking {
            // Runs an empty edit only to get the resulting Preferences snapshot, whose key count
            // is returned.
            dataStore.edit { }.asMap().keys.size.toLong()
        }
    }

    ///
    /// Asynchronous variants that do not block the caller
    ///
        fun <T> getValueAsync(rk: Preferences.Key<T>, callback: ((v: T?) -> Unit)?) {
            // The snapshot is only read when a callback is given; the callback receives null for a
            // missing key.
            runRW {
                if (callback != null) {
                    val prefs = dataStore.data.firstOrNull()
                    callback(prefs?.get(rk))
                }
            }
        }

        fun <T> putValueAsync(rk: Preferences.Key<T>, v: T?, callback: ((Boolean) -> Unit)? = null) {
            runRW {
                try {
                    dataStore.edit { prefs ->
                        if (v == null) {
                            prefs.remove(rk)
                        } else {
                            prefs[rk] = v
                        }
                    }
                    // Called only after edit has finished its write, so true means the value was
                    // persisted.
                    callback?.invoke(true)
                } catch (e: Exception) {
                    Log.e(tag, "put [$rk -$v] err. $e")
                    callback?.invoke(false)
                }
            }
        }

    /**
     * A null v removes the key instead of storing it, so putString(key, null) deletes the entry.
     */
    fun <T> putValue(rk: Preferences.Key<T>, v: T?): Boolean {
        return runBlocking {
            try {
                dataStore.edit { prefs ->
                    if (v == null) {
                        prefs.remove(rk)
                    } else {
                        prefs[rk] = v
                    }
                }
                true
            } catch (e: Exception) {
                Log.e(tag, "put [$rk -$v] err. $e")
                // Write failures from edit are logged and reported as false rather than thrown to
                // the caller.
                false
            }

        }
    }

    /**
     * Delivers every change of the stored preferences to [observable] on the flow thread.
     */
    fun observe(observable: (value: Preferences) -> Unit) {
        val scope = kvScope
        scope.launch(flowContext) {
            // catch logs the error and ends the flow, so observation stops after the first failure
            // and is not restarted.
            dataStore.data.flowOn(flowContext).catch { e ->
                Log.e(this.toString(), "${e::class.java.simpleName}:${e.message}")
            }.collectLatest { prefs ->
                observable.invoke(prefs)
            }
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return readValue(booleanPreferencesKey(key)) ?: defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return readValue(floatPreferencesKey(key)) ?: defValue
    }

    override fun getInt(key: String, defValue: Int): Int {
        return readValue(intPreferencesKey(key)) ?: defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        return readValue(longPreferencesKey(key)) ?: defValue
    }

    override fun getString(key: String, defValue: String?): String? {
        // A stored null never occurs because putValue removes the key, so a null default passes
        // through unchanged.
        return readValue(stringPreferencesKey(key)) ?: defValue
    }

    override fun getStringSet(key: String, defValue: Set<String>?): Set<String>? {
        return readValue(stringSetPreferencesKey(key)) ?: defValue
    }

    @SuppressLint("NewApi")
    override fun keys(): List<String> {
        return runBlocking {
            // Takes the current snapshot and returns only the key names, dropping their value
            // types.
            dataStore.data.first().asMap()
        }.keys.map {
            it.name
        }
    }

    override fun putBoolean(key: String, source: Boolean): Boolean {
        return putValue(booleanPreferencesKey(key), source)
    }

    override fun putLong(key: String, source: Long): Boolean {
        return putValue(longPreferencesKey(key), source)
    }

    override fun putString(key: String, source: String?): Boolean {
        return putValue(stringPreferencesKey(key), source)
    }

    override fun putStringSet(key: String, source: Set<String>?): Boolean {
        return putValue(stringSetPreferencesKey(key), source)
    }

    override fun remove(key: String) {
        runBlocking {
            dataStore.edit { prefs ->
                prefs.remove(stringPreferencesKey(key))
            }
        }
    }

    open fun preload() {
        runRW {
            // Runs through runRW, so the first read that loads the file and applies any migration
            // happens there rather than on a later getter.
            Log.i(this@DataStoreRW.toString(), "preload start")
            val t0 = System.currentTimeMillis()

            val prefs = dataStore.data // Make simple read request
                .firstOrNull() // to init & warmup

            prefs?.asMap()?.let { map ->
                for (entry in map.entries) {
                }
            }
            val t1 = System.currentTimeMillis()
            // Logs the elapsed milliseconds of that first read; with t0 = 1000 and t1 = 1045 it
            // logs "preload end cost 45".
            Log.i(this@DataStoreRW.toString(), "preload end cost ${t1 - t0}")
        }
    }

    override fun toString(): String {
        return tag
    }

}
