/*
 * Holds one batch of timestamps plus an upload type; obtain reuses a pooled instance or builds a
 * new one, and BalanceEventTask nulls the lists and offers it back.
 */
package com.oplus.nearx.track.internal.balance

import com.oplus.nearx.track.internal.common.UploadType
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * @Description Event事件
 */
class BalanceEvent {
    var realtimeTimestamps: List<Long>? = listOf()
    var timestamps: List<Long>? = listOf()
    var uploadType: Int = UploadType.TIMING.value()

    companion object EventPool {

        val pool by lazy { ConcurrentLinkedQueue<BalanceEvent>() }

        fun obtain(): BalanceEvent {
            return pool.poll() ?: BalanceEvent()
        }

    }
}
