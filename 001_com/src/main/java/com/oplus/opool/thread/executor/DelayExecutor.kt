/*
 * Holds one shared, lazily created scheduled executor that runs delayed tasks one at a time on a
 * single named thread at maximum priority.
 */
package com.oplus.opool.thread.executor

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * 延时执行线程
 *
 */
class DelayExecutor {

    companion object {

        /**
         * 获取单例对象
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DelayExecutor() }
    }

    /**
     * 定时调度器
     */
    val dispatcher: ScheduledExecutorService by lazy {
        // Pool size one means every delayed task shares this thread, so a long-running task
        // postpones all later ones.
        Executors.newScheduledThreadPool(1) { runnable ->
            val thread = Thread(runnable)
            thread.name = "OPool-Delay-Thread"
            thread.priority = Thread.MAX_PRIORITY
            thread
        }
    }
}
