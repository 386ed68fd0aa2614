/*
 * Gathers a detector's engine unit ids from several list fields into flat, de-duplicated id lists.
 * getEnginesExactly merges `engines`, the `initOrder` entries and the integer `workOrder` entries.
 * An `initOrder` entry that is not an integer is read as WorkLoop JSON, and its `subOrder` ids are
 * added instead. getOptEnginesExactly merges `optEngines` with the integer `extraItems` entries.
 * hasEngine looks only at `engines` and `optEngines`, never at the order lists.
 */
package com.oplus.aiunit.configuration

import com.google.gson.reflect.TypeToken
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ParseUtil
import com.oplus.rensalia.configuration.WorkLoop

class DetectorManifest(
    val version: String = "",
    val id: Int = 0,
    val detectorVersion: Int = 0,
    val engines: List<Int>? = null,
    val optEngines: List<Int>? = null,
) {
    var initOrder: List<Any>? = null
    var workOrder: List<Any>? = null
    var extraItems: List<Any>? = null

    fun getEnginesExactly(): List<Int> {
        val finalEngines = mutableListOf<Int>()
        engines?.let { finalEngines.addAll(it) }
        initOrder?.forEach {
            // An entry counts as a unit id only if its string form parses as Int: "7" gives 7,
            // while anything else falls through to the WorkLoop parse.
            it.toString().toIntOrNull()?.let { unitId ->
                finalEngines.add(unitId)
            } ?: run {
                val workLoop: WorkLoop? = ParseUtil.parseJsonFromString(
                    it.toString(),
                    object : TypeToken<WorkLoop>() {}.type
                )
                LogUtil.debug(TAG, workLoop.toString())
                // A null parse result or a null `subOrder` adds nothing.
                workLoop?.let { loop ->
                    loop.subOrder?.forEach { subUnitId ->
                        finalEngines.add(subUnitId)
                    }
                }
            }
        }

        // Entries here that are not integers are skipped without any WorkLoop parse, unlike in
        // `initOrder`.
        workOrder?.forEach {
            it.toString().toIntOrNull()?.let { unitId ->
                finalEngines.add(unitId)
            }
        }
        // `distinct` keeps the first occurrence order: `engines` [1,2] with `initOrder` ["2","3"]
        // gives [1,2,3].
        return finalEngines.distinct().also { LogUtil.debug(TAG, "getEnginesExactly $it") }
    }

    fun getOptEnginesExactly(): List<Int> {
        val finalEngines = mutableListOf<Int>()
        optEngines?.let { finalEngines.addAll(it) }

        extraItems?.forEach {
            it.toString().toIntOrNull()?.let { unitId ->
                finalEngines.add(unitId)
            }
        }
        return finalEngines.distinct().also { LogUtil.debug(TAG, "getOptEnginesExactly $it") }
    }

    /**
     * 是否使用了目标引擎
     * @param id 目标引擎
     * @return true:使用了目标引擎, false:没有使用目标引擎
     */
    fun hasEngine(id: Int): Boolean {
        // A null list counts as not containing the id.
        return engines?.contains(id) == true || optEngines?.contains(id) == true
    }

    override fun toString(): String {
        return ParseUtil.toJsonString(this)
    }

    companion object {
        private const val TAG = "DetectorManifest"
    }
}
