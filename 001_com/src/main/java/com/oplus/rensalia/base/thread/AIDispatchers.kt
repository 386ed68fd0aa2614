/*
 * Provides named coroutine dispatchers, each backed by its own executor that is built lazily on
 * first access and not shut down here. Thread counts derive from poolSize, which is the processor
 * count with a floor of 4. Single-thread pools run their tasks one at a time in submission order,
 * while the multi-thread pools queue excess work in an unbounded LinkedBlockingQueue.
 */
package com.oplus.rensalia.base.thread

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.asCoroutineDispatcher

object AIDispatchers {

    /**
     * 逻辑单元专用
     */
    val Unit by lazy {
        // Core and maximum are both poolSize, which gives a fixed thread count; without
        // allowCoreThreadTimeOut these core threads stay alive when idle, so the 30-second
        // keep-alive does not reclaim them.
        ThreadPoolExecutor(
            poolSize,
            poolSize,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("unit", Thread.MAX_PRIORITY),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).asCoroutineDispatcher()
    }

    /**
     * 用于单元内场景调度
     */
    val Schedule by lazy {
        // Starts with 2 core threads; ThreadPoolExecutor adds threads beyond core only when the
        // queue refuses a task, and this unbounded queue does not refuse tasks while the pool is
        // running.
        ThreadPoolExecutor(
            2,
            poolSize,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("schedule", Thread.MAX_PRIORITY - 1),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).asCoroutineDispatcher()
    }

    /**
     * 埋点切换线程单用
     */
    val Track by lazy {
        // A single thread, so tracking work runs serially in dispatch order.
        Executors.newFixedThreadPool(1, NamedThreadFactory("track"))
            .asCoroutineDispatcher()
    }

    /**
     * 事件消费单用
     */
    val Event by lazy {
        Executors.newFixedThreadPool(1, NamedThreadFactory("event", Thread.MAX_PRIORITY - 1))
            .asCoroutineDispatcher()
    }

    /**
     * 用于配置读取
     */
    val ConfigLoad by lazy {
        // Half of poolSize rounded up: 8 processors give 4 threads, and the floor of 4 gives at
        // least 2.
        val size = ceil(poolSize / 2.0).toInt()
        // allowCoreThreadTimeOut(true) lets even core threads exit after 30 seconds idle, so the
        // pool can drop to zero threads between uses.
        ThreadPoolExecutor(
            size,
            size,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("config-load", Thread.MAX_PRIORITY - 1),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).also { it.allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()
    }

    /**
     * 用于配置通知切换线程单用
     */
    val ConfigUpdate by lazy {
        Executors.newFixedThreadPool(1, NamedThreadFactory("config_update"))
            .asCoroutineDispatcher()
    }

    /**
     * 用于配置下载
     */
    val ConfigDownload by lazy {
        val size = poolSize
        ThreadPoolExecutor(
            size,
            size,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("config-download", Thread.MAX_PRIORITY - 1),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).also { it.allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()
    }

    /**
     * 用于 DNS Probe
     */
    val DnsProbe by lazy {
        // With 6 processors poolSize is 6, so this is max(2, 3) = 3 threads.
        val size = max(2, ceil(poolSize / 2.0).toInt())
        ThreadPoolExecutor(
            size,
            size,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("dns-probe", Thread.MAX_PRIORITY - 1),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).also { it.allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()
    }

    /**
     * 默认线程池
     */
    val Default by lazy {
        // Core is half of poolSize rounded up and maximum is poolSize, so 8 processors give core 4
        // and maximum 8.
        ThreadPoolExecutor(
            ceil(poolSize / 2.0).toInt(),
            poolSize,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("default"),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).asCoroutineDispatcher()
    }

    /**
     * IO线程池（安装）
     */
    val OrangeIO by lazy {
        val size = ceil(poolSize / 2.0).toInt()
        ThreadPoolExecutor(
            size,
            size,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("install", Thread.MAX_PRIORITY),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).also { it.allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()
    }

    /**
     * IO线程池（下载）
     */
    val DownloadIO by lazy {
        // Twice poolSize: 8 processors give 16 threads, and 2 processors give 8 because of the
        // floor of 4.
        val size = poolSize * 2
        ThreadPoolExecutor(
            size,
            size,
            30L,
            TimeUnit.SECONDS,
            LinkedBlockingQueue(),
            NamedThreadFactory("download", Thread.MAX_PRIORITY),
            ThreadPoolExecutor.CallerRunsPolicy()
        ).also { it.allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()
    }

    /**
     * 下载任务用
     */
    val DownloadTask by lazy {
        Executors.newFixedThreadPool(1, NamedThreadFactory("download_task", Thread.MAX_PRIORITY - 1))
            .asCoroutineDispatcher()
    }

    /**
     * 下载调度用
     */
    val DownloadDispatcher by lazy {
        // Single-thread executor, so download dispatch steps never run concurrently with each
        // other.
        Executors.newFixedThreadPool(1, NamedThreadFactory("download_dispatcher", Thread.MAX_PRIORITY - 1))
            .asCoroutineDispatcher()
    }

    /**
     * Used only inside lazy initializers, which run after this property is set; an eager
     * initializer placed above it would read 0. Two processors yield 4.
     */
    private val poolSize = maxOf(4, Runtime.getRuntime().availableProcessors())
}
