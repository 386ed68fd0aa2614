/*
 * Keeps key-value data only in a concurrent in-memory map. Each typed get, put and checkKey is
 * logged at warning level under a label built from the store name. Getters return the default when
 * the key is missing or holds another type. Every writer returns false, and putString and
 * putStringSet remove the entry when given null.
 */
package storage

import android.util.Log
import com.oplus.okvrw.base.KeyValueStore
import java.util.concurrent.ConcurrentHashMap

/**
 * 一个空的可读可写的存储，模拟磁盘写入和读取
 * 仅会写内存中的数据，不会写到磁盘里
 *
 * 包含功能性日志
 */
class EmptyKeyValueStore(name: String) : KeyValueStore {

    private val label = "EmptyRW($name)"

    private val values: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    /**
     * Stores count under key, so a later getInt on that key returns it.
     */
    override fun checkKey(count: Int, key: String) = run {
        values[key] = count
        logWrite(count, key)
        false
    }

    override fun clear() = run {
        values.clear()
    }

    override fun count(): Long {
        return values.size.toLong()
    }

    override fun getBoolean(key: String, default: Boolean): Boolean {
        logRead(key)
        return (values[key] as? Boolean) ?: default
    }

    override fun getFloat(key: String, default: Float): Float {
        logRead(key)
        return (values[key] as? Float) ?: default
    }

    override fun getInt(key: String, default: Int): Int {
        logRead(key)
        return (values[key] as? Int) ?: default
    }

    override fun getLong(key: String, default: Long): Long {
        logRead(key)
        // A key written by putLong is read back here. A key written as an Int, for example by
        // checkKey, fails this cast and returns the default.
        return (values[key] as? Long) ?: default
    }

    override fun getString(key: String, default: String?): String? {
        logRead(key)
        return (values[key] as? String) ?: default
    }

    override fun getStringSet(key: String, default: Set<String>?): Set<String>? {
        logRead(key)
        // Only the Set type is checked at runtime, because element types are erased.
        return (values[key] as? Set<String>) ?: default
    }

    override fun keys(): List<String> {
        // Copies the current keys into a list, so later writes do not change the returned list.
        return values.keys().toList()
    }

    override fun putBoolean(key: String, value: Boolean) = run {
        values[key] = value
        logWrite(value, key)
        false
    }

    override fun putLong(key: String, value: Long) = run {
        values[key] = value
        logWrite(value, key)
        false
    }

    override fun putString(key: String, value: String?) = run {
        // ConcurrentHashMap rejects null values, so a null value removes the key instead.
        if (value != null)
            values[key] = value
        else
            values.remove(key)
        logWrite(value, key)
        false
    }

    override fun putStringSet(key: String, value: Set<String>?) = run {
        if (value != null)
            values[key] = value
        else
            values.remove(key)
        logWrite(value, key)
        false
    }

    override fun remove(key: String) {
        values.remove(key)
    }

    override fun toString(): String {
        return label
    }

    private fun logRead(key: String) {
        Log.w(label, "r [$key] by empty!")
    }

    private fun logWrite(value: Any?, key: String) {
        Log.w(label, "w [$key - $value] by empty!")
    }

}
