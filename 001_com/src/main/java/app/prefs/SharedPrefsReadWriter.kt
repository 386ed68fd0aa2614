/*
 * Implements KeyValueStore directly over one private SharedPreferences file named by the caller.
 * Each write opens an androidx edit block, which by default commits through apply, so puts return
 * true once the change is queued rather than written to disk. Reads pass straight through with the
 * caller's default. Counting and key listing read the whole preference map and fall back to 0 or
 * null on error.
 */
package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.oplus.okvrw.base.KeyValueStore

class SharedPrefsReadWriter(context: Context, name : String) : KeyValueStore {

    ////////////////////////////////////////////////////////////////////////////////
    private val tag = "SPRW($name)"
    /**
     * MODE_PRIVATE restricts the file to the calling app.
     */
    private val prefs : SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    ////////////////////////////////////////////////////////////////////////////////
    // Basic R/W Interface
    ////////////////////////////////////////////////////////////////////////////////
    override fun putBoolean(key: String, value: Boolean) : Boolean {
        prefs.edit {
            putBoolean(key, value)
        }
        return true
    }

    override fun getBoolean(key: String, def: Boolean): Boolean {
        return prefs.getBoolean(key, def)
    }

    override fun getInt(key: String, def: Int): Int {
        return prefs.getInt(key, def)
    }

    override fun putLong(key: String, value: Long) : Boolean {
        prefs.edit {
            putLong(key, value)
        }
        return true
    }

    override fun getLong(key: String, def: Long): Long {
        return prefs.getLong(key, def)
    }

    override fun getFloat(key: String, def: Float): Float {
        return prefs.getFloat(key, def)
    }

    /**
     * A null value in SharedPreferences putString acts like removing the key.
     */
    override fun putString(key: String, value: String?) : Boolean {
        prefs.edit {
            putString(key, value)
        }
        return true
    }

    override fun getString(key: String, def: String?): String? {
        return prefs.getString(key, def)
    }

    override fun putStringSet(key: String, value: Set<String>) : Boolean {
        prefs.edit {
            putStringSet(key, value)
        }
        return true
    }

    override fun getStringSet(key: String, def: Set<String>?): Set<String>? {
        return prefs.getStringSet(key, def)
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Extra Interface
    ////////////////////////////////////////////////////////////////////////////////
    override fun checkKey(state: Int, key: String) : Boolean {
        // The state is written as an Int under the key itself, overwriting whatever value or type
        // was stored there.
        prefs.edit { putInt(key, state) }
        return true
    }

    override fun remove(key: String) {
        prefs.edit {
            remove(key)
        }
    }

    override fun clear() {
        prefs.edit {
            clear()
        }
    }

    override fun count(): Long {
        var count = 0L
        try {
            // Reads every entry to get the size; if that throws, the count stays 0.
            count = prefs.all.size.toLong()
        } catch (e: Exception) {
            // ignoring any error when counting keys
        }
        return count
    }

    override fun keys(): List<String>? {
        var list : List<String>? = null
        try {
            // On failure this returns null rather than an empty list, so callers must treat null
            // separately from having no keys.
            list = prefs.all.keys.toList()
        } catch (e: Exception) {
            // ignoring any error when listing keys
        }
        return list
    }

    override fun toString(): String {
        // The tag includes the file name, so logs can tell instances apart.
        return tag
    }
}
