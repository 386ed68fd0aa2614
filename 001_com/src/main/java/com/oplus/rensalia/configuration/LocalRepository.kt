/*
 * Reads and writes Configuration records through an in-memory map backed by the key-value store
 * named LocalUnitTable. Reads check the map first and fall back to parsing the stored JSON string,
 * caching a successful parse. Writes update the map and then store the JSON under the record's
 * unitId.
 */
package com.oplus.rensalia.configuration

import android.util.ArrayMap
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore

object LocalRepository {
    /**
     * Lazily created map from unitId to record, shared by every read and write in this object for
     * the life of the process.
     */
    private val configurationCache by lazy {
        ArrayMap<String, Configuration>()
    }

    private fun getTableItem(id: String, itemMap: MutableMap<String, Configuration>,
                             rw: KeyValueStore): Configuration? {
        var result = itemMap[id]
        if (result != null) {
            return result
        }
        // Records are cached only when the parse returns non-null, so a key that yields null is
        // read from the store again on the next call.
        val str = rw.getString(id, null)
        result = ParseUtil.parseJsonFromString(str, Configuration::class.java)
        if (result != null) {
            itemMap[id] = result
        }
        return result
    }

    private fun getUnitItem(unitID: String, itemMap: MutableMap<String, Configuration>,
                            rw: KeyValueStore): Configuration? {
        return getTableItem(unitID, itemMap, rw)
    }

    private fun <T> setTableItem(id: String, unitConfigItem: T, itemMap: MutableMap<String, T>,
                                 rw: KeyValueStore) {
        itemMap[id] = unitConfigItem
        rw.putString(id, ParseUtil.toJsonString(unitConfigItem))
    }

    private fun setUnitItem(unitConfigItem: Configuration,
                            itemMap: MutableMap<String, Configuration>, rw: KeyValueStore) {
        val id = unitConfigItem.unitId
        itemMap[id] = unitConfigItem
        rw.putString(id, ParseUtil.toJsonString(unitConfigItem))
    }

    fun getConfigurationBy(unitID: String): Configuration? {
        return getUnitItem(unitID, configurationCache,
                OKVRW.getRW("LocalUnitTable"))
    }

    fun saveConfiguration(unitConfigItem: Configuration) {
        setUnitItem(unitConfigItem, configurationCache,
            OKVRW.getRW("LocalUnitTable"))
    }
}
