/*
 * Creates DataStoreRW stores on request by mapping KVSettings onto the constructor, and starts a
 * background preload when asked. Unlike the CDataStore engine, it registers no observer for when
 * preloading completes.
 */
package com.oplus.okvrw.datastore

import android.content.Context
import android.util.Log
import com.oplus.okvrw.base.KVSettings
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.okvrw.base.RWCache

internal class DataStoreEngine(context: Context) : RWCache<KeyValueStore>(context) {

    companion object {
        internal const val TAG = "DataStoreEngine"
    }

    override val isAvailable: Boolean = true

    override fun createRW(name: String, settings: KVSettings): KeyValueStore? {
        return try {
            Log.d(TAG, "createRW $name settings = $settings")
            // migrate is true only when settings.migrate is non-null and its isSP flag is true.
            val rw = DataStoreRW(
                context = context,
                name = name,
                migrate = settings.migrate?.isSP == true,
                multiProcess = settings.multiProcess
            )
            if (settings.preload) {
                // Warm up the store in the background.
                rw.preload()
            }
            rw
        } catch (e: Throwable) {
            Log.e(TAG, "createRW $name err!. $e")
            null
        }
    }
}
