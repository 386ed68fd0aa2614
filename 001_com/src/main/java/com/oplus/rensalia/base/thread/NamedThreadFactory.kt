/*
 * Creates non-daemon threads in the constructing thread's group, each given the configured
 * priority and a numbered name.
 */
package com.oplus.rensalia.base.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

class NamedThreadFactory(val threadTag: String, val priority: Int = Thread.NORM_PRIORITY) : ThreadFactory {
    private val group: ThreadGroup?
    private val daemon = false
    private val threadCounter = AtomicInteger(1)

    init {
        group = Thread.currentThread().threadGroup
    }

    override fun newThread(r: Runnable): Thread {
        // Counter starts at 1: tag io yields AI-io[1], then AI-io[2].
        val name = "AI-$threadTag[${threadCounter.getAndIncrement()}]"
        val t = Thread(group, r, name)
        t.isDaemon = daemon
        t.priority = priority
        return t
    }

}
