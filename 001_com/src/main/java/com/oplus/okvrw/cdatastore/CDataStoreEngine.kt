/*
 * Creates CDataStoreRW stores on request by mapping KVSettings onto the constructor. When preload
 * is set, it also starts a background load and logs when that load completes.
 */
package com.oplus.okvrw.cdatastore

import android.content.Context
import android.util.Log
import com.oplus.okvrw.base.KVSettings
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.okvrw.base.RWCache

internal class CDataStoreEngine(context: Context) : RWCache<KeyValueStore>(context) {

    companion object {
        internal const val TAG = "CDataStoreEngine"
    }

    override val isAvailable: Boolean = true

    override fun createRW(name: String, settings: KVSettings): KeyValueStore? {
        return try {
            Log.d(TAG, "createRW $name settings = $settings")
            // migrate is true only when settings.migrate is non-null and its isSP is true, so a
            // null migrate gives false.
            val rw = CDataStoreRW(
                context = context,
                name = name,
                migrate = settings.migrate?.isSP == true,
                multiProcess = settings.multiProcess
            )
            if (settings.preload) {
                // Warm up the store in the background and get notified once it is loaded.
                rw.preload()
                rw.observe {
                    Log.d(TAG, "preload done: $rw")
                }
            }
            rw
        } catch (e: Throwable) {
            Log.e(TAG, "createRW $name err!. $e")
            null
        }
    }
}
