/*
 * Adapts one MMKV instance, chosen by the store name, to the KeyValueStore interface by forwarding
 * each read, write, removal and enumeration call to the matching MMKV method. Getters hand back
 * the caller's default when the key is absent, and the put methods return MMKV's success flag.
 */
package app.storage3

import android.content.Context
import com.oplus.okvrw.base.KeyValueStore
import com.tencent.mmkv.MMKV

internal class MmkvReadWriter(context: Context, name: String) : KeyValueStore {
    private val label = "MMKVRW($name)"
    /**
     * The instance ID is the given name, so writers created with the same name in one process work
     * on the same underlying data.
     */
    private val mmkv = MMKV.mmkvWithID(name)
    override fun count(): Long {
        return mmkv.count()
    }

    override fun checkKey(value: Int, key: String): Boolean {
        return mmkv.encode(key, value)
    }

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return mmkv.decodeBool(key, defaultValue)
    }

    override fun getFloat(key: String, defaultValue: Float): Float {
        return mmkv.decodeFloat(key, defaultValue)
    }

    override fun getInt(key: String, defaultValue: Int): Int {
        return mmkv.decodeInt(key, defaultValue)
    }

    override fun getLong(key: String, defaultValue: Long): Long {
        return mmkv.decodeLong(key, defaultValue)
    }

    override fun getString(key: String, defaultValue: String?): String? {
        return mmkv.decodeString(key, defaultValue)
    }

    override fun getStringSet(key: String, defaultValue: Set<String>?): Set<String>? {
        return mmkv.decodeStringSet(key, defaultValue)
    }

    /**
     * Converts MMKV's key array to a list and passes null through when MMKV returns none.
     */
    override fun keys(): List<String?>? {
        return mmkv.allKeys()?.toList()
    }

    override fun putBoolean(key: String, value: Boolean): Boolean {
        return mmkv.encode(key, value)
    }

    override fun putLong(key: String, value: Long): Boolean {
        return mmkv.encode(key, value)
    }

    override fun putString(key: String, value: String?): Boolean {
        return mmkv.encode(key, value)
    }

    override fun putStringSet(key: String, value: Set<String?>?): Boolean {
        return mmkv.encode(key, value)
    }

    override fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    override fun clear() {
        mmkv.clear()
    }

    /**
     * Printing the writer gives the store name, which makes log lines that mention it identify the
     * instance.
     */
    override fun toString(): String {
        return label
    }
}
