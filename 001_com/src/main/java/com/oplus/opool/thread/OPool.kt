/*
 * Wraps a named ExecutorService and builds such pools. Each Builder takes a prefix from a counter
 * shared by all builders, and build() turns it into a single-thread executor. execute() reads
 * DelayExecutor.instance before every submission, then passes the task straight to the executor.
 */
package com.oplus.opool.thread

import com.oplus.opool.thread.executor.DelayExecutor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * OPool表示一个线程池 用于执行异步任务
 */
class OPool internal constructor(val name: String, val executor: ExecutorService) {

    override fun toString(): String {
        return "$name::${executor.javaClass.simpleName}"
    }

    /**
     * 在线程池中立即执行任务
     */
    fun execute(r: Runnable) {
        // 确保延时执行器已初始化，无延时的任务直接交给本线程池执行
        DelayExecutor.instance
        executor.execute(r)
    }

    class Builder {

        companion object {
            @Volatile
            private var instanceCount = 0
        }

        /**
         * The counter is incremented under the companion lock, so builders created at the same
         * time get distinct prefixes such as OPool-1 and OPool-2.
         */
        private var namePrefix = "OPool-${synchronized(Companion) { ++instanceCount }}"
        private var threadFactory: ThreadFactory? = null

        fun build(): OPool {
            val threadCount = AtomicInteger()
            val factory = threadFactory ?: ThreadFactory {
                // Thread numbers count per built pool: the threads are prefix-1, then prefix-2 if
                // the executor ever creates another.
                Thread(it, "$namePrefix-${threadCount.incrementAndGet()}")
            }
            val executor = synchronized(this) {
                Executors.newSingleThreadExecutor(factory)
            }
            return OPool(namePrefix, executor)
        }
    }

}
