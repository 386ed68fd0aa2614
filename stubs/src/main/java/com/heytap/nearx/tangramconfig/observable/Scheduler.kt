/*
 * Stand-in for the cloud config SDK's thread choice com.heytap.nearx.tangramconfig.observable.Scheduler,
 * which no registry serves: io() delivers on a shared background pool.
 */
package com.heytap.nearx.tangramconfig.observable

import java.util.concurrent.Executor
import java.util.concurrent.Executors

class Scheduler private constructor(private val executor: Executor) {
    fun execute(task: Runnable) = executor.execute(task)

    companion object {
        private val IO = Scheduler(Executors.newCachedThreadPool { r -> Thread(r, "tangram-io").apply { isDaemon = true } })

        @JvmStatic
        fun io(): Scheduler = IO
    }
}
