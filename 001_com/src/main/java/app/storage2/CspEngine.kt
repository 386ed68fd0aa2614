/*
 * Gives the RWCache a SharedPrefsStorage for each store name it asks for, and reports the engine
 * as always available.
 */
package app.storage2

import android.content.Context
import android.util.Log
import com.oplus.okvrw.base.KVSettings
import com.oplus.okvrw.base.KeyValueStore
import com.oplus.okvrw.base.RWCache

internal class CspEngine(context: Context)
    : RWCache<KeyValueStore>(context)
{
    override val isAvailable: Boolean
        get() {
            return true
        }

    override fun createRW(name: String, settings: KVSettings): KeyValueStore? {
        // The settings are only logged; any error while creating the store is logged and turned
        // into null.
        return try {
            Log.d("CSPEngine", "createRW $name settings = $settings")
            SharedPrefsStorage(context, name)
        } catch (e: Throwable) {
            Log.e("CSPEngine", "createRW $name err. $e")
            null
        }
    }

    companion object
}
