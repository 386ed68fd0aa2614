/*
 * Keeps a pool of AIModel instances and hands out one that is not running, optionally marking it
 * as running. add, remove, clear and findAndLockModel all synchronize on the container. remove and
 * clear release each model before dropping it from the list.
 */
package com.oplus.aiunit.plugin.base.model

import com.oplus.rensalia.plugin.base.util.PluginLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 模型管理容器，提供模型的移除和查找
 */
public class ModelContainer<T : AIModel<*>> {
    private val modelList = CopyOnWriteArrayList<T>()

    /**
     * 添加模型
     */
    @Synchronized
    public fun add(model: T) {
        modelList.add(model)
        // After adding, the first model gets index 1, the second 2, and so on.
        model.index = modelList.size
    }

    /**
     * 移除模型
     */
    @Synchronized
    public fun remove(model: T) {
        model.release()
        modelList.remove(model)
    }

    /**
     * 清空模型列表
     */
    @Synchronized
    public fun clear() {
        PluginLog.d(TAG, "clearModel")
        modelList.forEach {
            it.release()
        }
        modelList.clear()
    }

    /**
     * 查找空闲模型，needLock 为 true 时将其标记为正在使用
     */
    public fun findAndLockModel(needLock: Boolean): T? {
        synchronized(this) {
            if (modelList.isNotEmpty()) {
                // Returns the first model in list order whose isRunning is false. When needLock is
                // false, the model stays unmarked, so another caller may receive it too.
                for (i in modelList) {
                    // 如果这个模型正在被使用 直接进行下一个模型的查找
                    if (i.isRunning) {
                        continue
                    }
                    // 标记这个模型为正在被使用
                    if (needLock) {
                        i.isRunning = true
                    }
                    return i
                }
                return null
            }
            // 如果模型列表为空 则返回null
            return null
        }
    }

    /**
     * 返回目标模型索引
     */
    public fun index(model: T): Int {
        return modelList.indexOf(model)
    }

    companion object {
        private const val TAG = "ModelContainer"
    }
}
