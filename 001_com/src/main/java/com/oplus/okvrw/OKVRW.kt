/*
 * Chooses one key-value storage engine for the process and hands out named stores from it. init
 * picks the settings for the requested type and, only on its first call, builds the engine under
 * the singleton's lock and makes it current. Later init calls change nothing, even if they ask for
 * a different type. getRW takes the same lock and asks the current engine for a store by name.
 */
package com.oplus.okvrw

import android.app.Application
import android.content.Context
import android.util.Log
import com.oplus.okvrw.base.KVSettings
import com.oplus.okvrw.base.KVType
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.okvrw.base.RWCache
import com.oplus.okvrw.base.dataStoreSettings
import com.oplus.okvrw.base.mmkvSettings
import com.oplus.okvrw.base.spSettings
import com.oplus.okvrw.cdatastore.CDataStoreEngine
import com.oplus.okvrw.datastore.DataStoreEngine
import app.storage2.CspEngine
import app.storage3.MMKVEngine
import app.prefs.SharedPrefsEngine
import storage.EmptyKeyValueStore
import java.util.concurrent.ConcurrentHashMap
import kotlin.LazyThreadSafetyMode

internal class OKVRW {

    companion object {

        private const val TAG = "OKVRW"

        private val lazyInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { return@lazy OKVRW() }

        fun init(context: Context, priority: KVType = KVType.SHARED_PREFERENCES) {
            val kvType = priority
            // DATA_STORE and C_DATA_STORE share dataStoreSettings, MMKV gets mmkvSettings, and
            // both SP types get spSettings.
            val kvSettings = if (kvType.isDataStore) {
                dataStoreSettings
            } else if (kvType == KVType.MMKV) {
                mmkvSettings
            } else {
                spSettings
            }

            with(lazyInstance) {
                synchronized(this) {
                    if (!initialized) {
                        // The engine keeps the application context, so it never holds a
                        // shorter-lived one such as an Activity.
                        val appContext = if (context is Application) context else context.applicationContext
                        this.settings = kvSettings

                        val newRW = createStore(appContext, kvType)
                        rwByType[kvType] = newRW
                        currentRW = newRW

                        Log.i(TAG, "init $kvSettings -> [$kvType, ${newRW.isAvailable}], [null, null]")

                        initialized = true
                    }
                }
            }
        }

        /**
         * The when covers every KVType with no else branch, so adding a constant to the enum makes
         * this stop compiling until it gets an engine.
         */
        private fun createStore(context: Context, kvType: KVType): RWCache<*> {
            return when (kvType) {
                KVType.DATA_STORE -> {
                    DataStoreEngine(context)
                }

                KVType.C_DATA_STORE -> {
                    CDataStoreEngine(context)
                }

                KVType.MMKV -> {
                    MMKVEngine(context)
                }

                KVType.SHARED_PREFERENCES -> {
                    SharedPrefsEngine(context)
                }

                KVType.C_SHARED_PREFERENCES -> {
                    CspEngine(context)
                }
            }
        }

        @JvmStatic
        fun getRW(name: String): KeyValueStore {
            return with(lazyInstance) {
                synchronized(this) {
                    // This falls back to an EmptyKeyValueStore in three cases: getRW runs before
                    // init, the engine reports itself unavailable, or the engine's getOrCreate
                    // returns null.
                    currentRW?.takeIf {
                        it.isAvailable
                    }?.getOrCreate(name, settings) ?: EmptyKeyValueStore(name)
                }
            }
        }

    }

    private val rwByType = ConcurrentHashMap<KVType, RWCache<*>>() // type to rw

    private var currentRW: RWCache<*>? = null // current rw
    private var settings = KVSettings()

    /**
     * It is read and written only inside synchronized blocks on the instance, so the lock also
     * orders it.
     */
    @Volatile
    private var initialized: Boolean = false

}
