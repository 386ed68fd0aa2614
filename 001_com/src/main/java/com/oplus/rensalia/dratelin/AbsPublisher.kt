/*
 * Base for event publishers. Each instance sets its tag as the publisher name on an outgoing
 * event. It then hands that event, and any delayed runnable, to an EventScheduler that Koin
 * injects lazily.
 */
package com.oplus.rensalia.dratelin

import app.event.AIEvent
import com.oplus.rensalia.base.utils.LogUtil
import kotlinx.coroutines.Job
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class AbsPublisher : KoinComponent, EventPublisher {
    /**
     * The tag is the class name plus the creation time in milliseconds, so two instances of one
     * class created in the same millisecond share a name.
     */
    private val tag = "${this.javaClass.name}${System.currentTimeMillis()}"
    private val scheduler by inject<EventScheduler>()

    override fun getName2(): String {
        return tag
    }

    public fun getTag() = tag

    public fun publishEvent(event: AIEvent) {
        event.publisher = this.getName2()
        scheduler.dispatchEvent(event)
    }

    override fun onRegister() {
        LogUtil.debug(tag, "onRegister")
    }

    override fun postDelayed(r: Runnable, delayMs: Long): Job {
        return scheduler.postDelayed(r, delayMs)
    }
}
