/*
 * Runs each store's read-write work one block at a time. runRW launches a block in the shared IO
 * scope but dispatches it to this store's own single thread. The mutex then lets each block
 * finish, suspensions included, before the next one starts.
 */
package com.oplus.okvrw.base

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.Executors

internal abstract class AbsRW : KeyValueStore {

    abstract val name: String

    companion object {

        /**
         * This one scope is shared by every store.
         */
        val kvScope by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            CoroutineScope(CoroutineName("OKVRW") + Dispatchers.IO)
        }
    }

    /**
     * The thread is created on the first runRW, and it is named after the store.
     */
    val rwThread by lazy {
        Executors.newSingleThreadExecutor { r -> Thread(r, "OKVRW-RW-$name") }
    }
    val rwContext by lazy {
        rwThread.asCoroutineDispatcher()
    }
    // Keeps a block that suspends, such as a DataStore edit, from letting the next one start.
    private val rwLock = Mutex()

    fun runRW(function: suspend () -> Unit) {
        kvScope.launch(rwContext) {
            rwLock.withLock { function() }
        }
    }
}
