/*
 * Wraps one SharedPreferences file with an in-memory map as a write-through cache. Every write
 * updates the map first and then queues the change with apply(), so reads in the same process see
 * it at once, even before it reaches disk. Reads try the map, fall back to the preferences, and
 * copy a value into the map only when the key is actually stored. count and keys prefer the
 * preferences and use the map when those report nothing or throw.
 */
package app.storage2

import android.content.Context
import android.content.SharedPreferences
import com.oplus.okvrw.base.KeyValueStore
import java.util.concurrent.ConcurrentHashMap

class SharedPrefsStorage(context: Context, name: String)
    : KeyValueStore
{
    val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    // Holds values of mixed types under one key space; each getter's safe cast treats a value of
    // another type as a miss and asks the preferences instead.
    val cache: ConcurrentHashMap<String, Any> = ConcurrentHashMap()


    // Stores size as an Int under key, so a later getInt(key, ...) returns it; the result is
    // always true.
    override fun checkKey(size: Int, key: String): Boolean {
        cache.put(key, size)

        val editor = prefs.edit()
        editor.putInt(key, size)
        editor.apply()

        return true
    }

    override fun clear() {
        cache.clear()

        val editor = prefs.edit()
        editor.clear()
        editor.apply()
    }

    override fun count(): Long {
        return try {
            // A zero count from the preferences falls back to the map size, e.g. an empty file
            // with three cached keys gives 3.
            prefs.all.size.toLong().let { if (it != 0L) it else cache.size.toLong() }
        }
        catch (e: Exception) {
            cache.size.toLong()
        }
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        val tmp = cache[key] as? Boolean

        return if (tmp != null) {
            tmp
        } else {
            val value = prefs.getBoolean(key, defValue)

            // Only a stored value is cached, so an absent key keeps returning each call's own
            // default.
            if (prefs.contains(key)) cache.put(key, value)
            value
        }
    }

    override fun getFloat(key: String, defValue: Float): Float {
        val tmp = cache[key] as? Float

        return if (tmp != null) {
            tmp
        } else {
            val value = prefs.getFloat(key, defValue)
            if (prefs.contains(key)) cache.put(key, value)
            value
        }
    }

    override fun getInt(key: String, defValue: Int): Int {
        // Despite its name, size holds any cached Int for the key.
        val size = cache[key] as? Int

        return if (size != null) {
            size
        } else {
            val value = prefs.getInt(key, defValue)
            if (prefs.contains(key)) cache.put(key, value)
            value
        }
    }

    override fun getLong(key: String, defValue: Long): Long {
        val tmp = cache[key] as? Long

        return if (tmp != null) {
            tmp
        } else {
            val value = prefs.getLong(key, defValue)
            if (prefs.contains(key)) cache.put(key, value)
            value
        }
    }

    override fun getString(key: String, value: String?): String? {
        return (cache[key] as? String).let {
            if (it == null) {
                // An absent key with a null default yields null; with a non-null default, that
                // default is returned but not cached.
                prefs.getString(key, value).let { v ->
                    if (v != null) {
                        if (prefs.contains(key)) cache.put(key, v)
                        v
                    } else {
                        null
                    }
                }
            } else {
                it
            }
        }
    }

    override fun getStringSet(key: String, defStrings: Set<String>?): Set<String>? {
        // The cast only checks that the cached value is a Set, because element types are erased at
        // runtime.
        return (cache[key] as? Set<String>).let {
            if (it == null) {
                prefs.getStringSet(key, defStrings).let { s ->
                    if (s != null) {
                        if (prefs.contains(key)) cache.put(key, s)
                        s
                    } else {
                        null
                    }
                }
            } else {
                it
            }
        }
    }

    override fun keys(): List<String> {
        return try {
            prefs.all.keys.toList().let {
                // An empty key list from the preferences is replaced by the map's keys, matching
                // count.
                if (it.isEmpty()) {
                    cache.keys.toList()
                } else {
                    it
                }
            }
        }
        catch (e: Exception) {
            cache.keys.toList()
        }
    }

    override fun putBoolean(key: String, value: Boolean): Boolean {
        cache.put(key, value)

        val editor = prefs.edit()
        editor.putBoolean(key, value)
        editor.apply()

        return true
    }

    override fun putLong(key: String, size: Long): Boolean {
        cache.put(key, size)

        val editor = prefs.edit()
        editor.putLong(key, size)
        editor.apply()

        return true
    }

    override fun putString(key: String, value: String?): Boolean {
        // A null value drops the map entry, and putString with null removes the key from the
        // preferences as well.
        if (value != null) {
            cache.put(key, value)
        } else {
            cache.remove(key)
        }

        val editor = prefs.edit()

        editor.putString(key, value)
        editor.apply()

        return true
    }

    override fun putStringSet(key: String, values: Set<String>?): Boolean {
        if (values != null) {
            cache.put(key, values)
        } else {
            cache.remove(key)
        }

        val editor = prefs.edit()

        editor.putStringSet(key, values)
        editor.apply()

        return true
    }

    override fun remove(key: String) {
        cache.remove(key)

        val editor = prefs.edit()
        editor.remove(key)
        editor.apply()
    }

    override fun toString(): String {
        return description
    }

    val description = "CSPRW($name)"
}
