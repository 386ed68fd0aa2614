/*
 * Supplies an MMKV-based key-value storage backend: construction initializes MMKV once,
 * availability reflects whether that succeeded, and each named store is created as an
 * MmkvReadWriter.
 */
package app.storage3

import android.content.Context
import android.util.Log
import com.oplus.okvrw.base.KVSettings
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.okvrw.base.RWCache
import com.tencent.mmkv.MMKV

internal class MMKVEngine(context: Context) : RWCache<KeyValueStore>(context) {
    /**
     * Holds the root directory returned by MMKV initialization, or null when initialization threw.
     */
    private val mRootDir = kotlin.runCatching {
        MMKV.initialize(context).apply {
            Log.d(TAG, "init $this")
        }
    }.onFailure {
        Log.e(TAG, "init MMKVEngine failed!. $it")
    }.getOrNull()

    override val isAvailable get() = mRootDir != null

    /**
     * The settings are only logged, and any exception yields null instead of propagating.
     */
    override fun createRW(name: String, settings: KVSettings): KeyValueStore? {
        return kotlin.runCatching {
            Log.d(TAG, "createRW $name settings = $settings")
            MmkvReadWriter(context, name)
        }.onFailure {
            Log.e(TAG, "createRW $name err. $it")
        }.getOrNull()
    }

    companion object {
        private const val TAG = "MMKVEngine"
    }
}
