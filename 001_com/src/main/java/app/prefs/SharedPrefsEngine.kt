/*
 * Supplies the RWCache base with key-value stores backed by SharedPreferences, creating one
 * SharedPrefsReadWriter per requested name. The settings passed in are only logged and do not
 * change how the store is built.
 */
package app.prefs

import android.content.Context
import android.util.Log
import com.oplus.okvrw.base.KVSettings
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.okvrw.base.RWCache

internal class SharedPrefsEngine(context : Context) : RWCache<KeyValueStore>(context) {
    ////////////////////////////////////////////////////////////////////////////////
    companion object {
        private const val TAG = "SPEngine"
    }

    ////////////////////////////////////////////////////////////////////////////////
    override val isAvailable : Boolean
        get() {
            // Availability is reported as true unconditionally.
            return true
        }

    override fun createRW(name : String, settings : KVSettings) : KeyValueStore? {
        return try {
            Log.d(TAG, "createRW $name settings = $settings")
            SharedPrefsReadWriter(context, name)
        } catch (e: Throwable) {
            // Any Throwable during construction is logged and turned into null, so the caller gets
            // no store rather than an exception.
            Log.e(TAG, "createRW $name err. $e")
            null
        }
    }
}
