/*
 * Keeps an in-memory record of config key lists that are already being handled, so a repeated
 * request for the same keys within 5000 ms is filtered out. filterConfigKey first drops expired
 * records through filterTimeout, then either records the keys and returns them or returns null for
 * a match. clearConfigKey drops matching records before they expire.
 */
package com.heytap.nearx.tangramconfig.datasource

import com.heytap.nearx.tangramconfig.TangramConfigCtrl
import java.util.concurrent.CopyOnWriteArrayList
import log.Logger

class ConfigKeysList constructor(controller: TangramConfigCtrl) {

    /**
     * 任务超时时间(ms)
     */
    private val INTERVAL_TIMEOUT = 5000

    /**
     * 任务集合
     */
    private val configKeyLists = CopyOnWriteArrayList<ConfigKeys>()

    private val logger = controller.logger
    private fun print(o: Any, tag: String = "DataSource") = Logger.debug(logger, tag, o.toString())

    /**
     * Removes every record whose equalList matches keys. The CopyOnWriteArrayList iterator walks a
     * snapshot, so remove can run inside the loop without a ConcurrentModificationException. Any
     * exception is swallowed.
     */
    fun clearConfigKey(keys: List<String>) {
        try {
            if (!configKeyLists.isNullOrEmpty() && configKeyLists.size > 0) {
                val strCopa = CopyOnWriteArrayList<String>()
                strCopa.addAll(keys)
                for (keyList in configKeyLists) {
                    if (keyList.equalList(strCopa)) {
                        print("清除 $keys 任务")
                        configKeyLists.remove(keyList)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }


    /**
     * @param keys 任务
     * @return 新增返回过滤后的List<String>，未新增返回null
     */
    @Synchronized
    fun filterConfigKey(keys: List<String>): List<String>? {
        // Empty input returns null, the same value a duplicate gets.
        if (keys.isEmpty()) {
            return null
        }
        return try {

            // Expired records are dropped first, so a list seen more than 5000 ms ago counts as
            // new again.
            filterTimeout()

            print("开始过滤 $keys 信息")
            //创建
            val strCopa = CopyOnWriteArrayList<String>()
            // Null or empty keys are dropped before matching, so ["a", "", "b"] is stored and
            // compared as [a, b]. A second call returns null until that record's startTime is more
            // than 5000 ms old; after that it returns [a, b] again.
            for (key in keys.filter { !it.isNullOrEmpty() }) {
                strCopa.add(key)
            }

            //校验
            if (configKeyLists.size > 0) {
                for (keyList in configKeyLists) {
                    if (keyList.equalList(strCopa)) {
                        print("已经存在 $keys 任务")
                        return null
                    }
                }
                print("内存中无匹配 $strCopa 任务,需新增")
            }

            val config = ConfigKeys(strCopa)

            //新增
            configKeyLists.add(config)

            print("新增加 $keys 任务")

            // The result is rebuilt from keys with the same filter, so it holds the same entries
            // as the stored list but is a separate read-only copy.
            val NewList = CopyOnWriteArrayList<String>()
            for (key in keys.filter { !it.isNullOrEmpty() }) {
                NewList.add(key)
            }
            print("新增加过滤 ${NewList.toList()} 任务")

            NewList.toList()
        } catch (t: Throwable) {
            print("未处理 $t 任务")
            print("未处理 $keys 任务")
            // On any failure the original, unfiltered keys are returned, so a failure is treated
            // like a new list rather than a duplicate.
            keys
        }
    }

    /**
     * 过滤超时的key集合
     */
    fun filterTimeout() {
        try {
            if (!configKeyLists.isNullOrEmpty() && configKeyLists.size > 0) {
                for (keyList in configKeyLists) {
                    //如果配置key的开始时间已经超过5s则直接清除该配置key的记录
                    if (System.currentTimeMillis() - keyList.startTime > INTERVAL_TIMEOUT) {
                        print("清除超时 $keyList 任务")
                        configKeyLists.remove(keyList)
                    }
                }
            }
        } catch (e: Exception) {
        }
    }

}
