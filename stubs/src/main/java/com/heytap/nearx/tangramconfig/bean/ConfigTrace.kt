/*
 * Stand-in for the cloud config SDK's per-config trace, which no registry serves (its callers reach
 * it through the controller's trace() and name no class; ConfigTrace is this build's name): the
 * state of one config code, what the controller holds and how its last fetch ended, told to each
 * registered observer as it changes. A failed fetch is the exception state.
 */
package com.heytap.nearx.tangramconfig.bean

import java.util.concurrent.CopyOnWriteArrayList

/** Nothing held and nothing fetched yet. */
const val STATE_NONE = 0

/** A fetch is running. */
const val STATE_LOADING = 1

/** A config is held and the last fetch brought nothing newer. */
const val STATE_EXIST = 2

/** The last fetch brought a newer config, which is held now. */
const val STATE_SUCCESS = 3

/** Nothing is held and the last fetch failed. */
const val STATE_FAILED = 4

fun Int.isExist() = this == STATE_EXIST || this == STATE_SUCCESS

fun Int.isSuccess() = this == STATE_SUCCESS

fun Int.isFailed() = this == STATE_FAILED

class ConfigTrace(private val configCode: String, held: Boolean) {
    @Volatile
    var state = if (held) STATE_EXIST else STATE_NONE
        private set

    @Volatile
    private var error = ""

    private val observers = CopyOnWriteArrayList<(Int) -> Unit>()

    fun registerObserver(observer: (Int) -> Unit) {
        observers.addIfAbsent(observer)
    }

    fun unregisterObserver(observer: (Int) -> Unit) {
        observers.remove(observer)
    }

    fun moveTo(state: Int, error: String = "") {
        this.state = state
        this.error = error
        observers.forEach { it(state) }
    }

    fun isException(state: Int) = state.isFailed()

    fun errorInfo(withError: Boolean = false) = "config $configCode state $state" + if (withError) " $error" else ""
}
