/*
 * Base coroutine scope joining a name, the given dispatcher, a supervisor job and a logging
 * exception handler.
 */
package com.oplus.rensalia.base.thread

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

open class AIScope(val name:String, val dispatcher: CoroutineDispatcher): CoroutineScope {
    companion object ScopeCompanion {
    }

    private val exceptionHandler = ScopeExceptionHandler(CoroutineExceptionHandler, this)

    /**
     * Recomputed on every read, so each access yields a new SupervisorJob rather than one shared
     * job.
     */
    override val coroutineContext: CoroutineContext
        get() = CoroutineName(name) + SupervisorJob() + dispatcher + exceptionHandler

}
