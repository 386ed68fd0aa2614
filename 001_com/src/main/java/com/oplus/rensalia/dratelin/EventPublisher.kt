package com.oplus.rensalia.dratelin

import kotlinx.coroutines.Job

/**
 * Base API for posting work.
 */
interface EventPublisher {
    /**
     * Causes the [Runnable] [r] to be posted, to be run after the specified
     * amount of time elapses.
     */
    fun postDelayed(r: Runnable, delayMs: Long): Job

    /**
     * @see postDelayed
     */
    fun postImmediately(r: Runnable): Job {
        // A zero delay still goes through postDelayed, so immediate work gets the same scheduling
        // and a Job.
        return postDelayed(r, 0)
    }

    fun onRegister()

    fun getName2(): String
}
