/*
 * Keeps per-process counters for (type, id) pairs in OKVRW, stored as one JSON map under the key
 * processData. Each increment reloads the whole map, bumps one entry and writes the whole map
 * back.
 */
package com.oplus.aiunit.urt.collector

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.oplus.okvrw.OKVRW

object ProcessDataCollector {
    /**
     * Builds the storage name from the process name with colons and dots turned into underscores,
     * so a:b.c becomes DailyProcess_a_b_c.
     */
    private val processSPName: String by lazy {
        "DailyProcess_" + (android.os.Process.myProcessName()?.replace(":", "_")?.replace(".", "_") ?: "unknown")
    }

    /**
     * 从OKVRW中获取当前进程的数据，并返回一个【可修改的】Map。
     * 这样，即使后续修改也是基于最新的进程数据进行的。
     */
    private fun loadProcessData(): MutableMap<String, Int> {
        val defaultMMap = OKVRW.getRW(processSPName)
        val dataJson = defaultMMap.getString("processData", "")
        // When the stored JSON is empty or absent, it returns a fresh empty map instead of
        // parsing.
        return if (!dataJson.isNullOrEmpty()) {
            val type = object : TypeToken<MutableMap<String, Int>>() {}.type
            Gson().fromJson(dataJson, type)
        } else {
            mutableMapOf()
        }
    }

    /**
     * 为指定的 (type, id) 组合递增计数，并将更新后的整个进程Map持久化。
     */
    @Synchronized
    fun incrementCount(type: Int, id: Int) {
        // 1. 加载当前进程的【完整】数据
        val dataMap = loadProcessData()

        // 2. 修改这份数据
        val key = "${type}_${id}"
        // A missing key starts at zero, so the first call for type 2 and id 5 stores "2_5" as 1.
        val currentCount = dataMap[key] ?: 0
        dataMap[key] = currentCount + 1

        // 3. 将【整个修改后】的Map写回OKVRW
        val defaultMMap = OKVRW.getRW(processSPName)
        defaultMMap.putString("processData", Gson().toJson(dataMap))
    }
}
