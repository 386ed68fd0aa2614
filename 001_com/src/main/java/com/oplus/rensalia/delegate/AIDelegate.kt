/*
 * Routes a Pack to the DelegateProcessor registered under the Stamp's to value, using a name-keyed
 * map on one lazily created shared instance. delegate runs the processor on the caller's thread
 * and returns its Pack, while delegateDelay hands the same lookup to the event scope and returns
 * nothing.
 */
package com.oplus.rensalia.delegate

import android.os.Bundle
import com.oplus.rensalia.base.thread.EventThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AIDelegate {
    internal val processors = ConcurrentHashMap<String, DelegateProcessor>()

    companion object {
        internal val instance by lazy { AIDelegate() }

        @JvmStatic
        fun delegate(pack: Pack, stamp: Stamp): Pack {
            val p = instance.processors[stamp.to]
            // If no processor is registered for stamp.to, or it returns null, the caller gets a
            // Pack with an empty Bundle, never null.
            val e = p?.process(pack, stamp) ?: Pack(Bundle())
            LogUtil.debug(
                "AIDelegate",
                "delegate, ${stamp} " + " Pack:${e.data}"
            )
            return e
        }

        @JvmStatic
        fun delegateDelay(pack: Pack, stamp: Stamp) {
            var delayT = 1L
            LogUtil.debug(
                "AIDelegate",
                "delegateDelay, delay: ${delayT}, ${stamp}"
            )
            EventThreadScope.EVENT.launch {
                delay(delayT)
                // The lookup runs only after the 1 ms delay, so a processor removed in the
                // meantime is skipped, and its result is dropped.
                instance.processors[stamp.to]?.process(pack, stamp)
            }
        }

        @JvmStatic
        fun addProcessor(p: DelegateProcessor) {
            LogUtil.debug("AIDelegate", "addProcessor " + p.name)
            // Adding a second processor with the same name replaces the earlier one.
            instance.processors.put(p.name, p)
        }

        @JvmStatic
        fun removeProcessor(name: String) {
            instance.processors.remove(name)
        }
    }
}
