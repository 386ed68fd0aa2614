/*
 * Holds its target only through a weak reference and passes each message with that target to the
 * subclass. Messages are dropped once the target has been collected. Helpers send at once or after
 * a delay.
 */
package com.oplus.rensalia.base.toolkits

import android.os.Handler
import android.os.Looper
import android.os.Message

import java.lang.ref.WeakReference

abstract class WeakHandler<T>(t: T, looper: Looper) : Handler(looper) {

    private val mRef: WeakReference<T> = WeakReference<T>(t)

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val t1 = mRef.get() ?: return
        handleMessage(msg, t1)
    }

    abstract fun handleMessage(msg: Message, t1: T)

    fun sendEmptyMessageDelay(what: Int, delay: Long = 0) {
        // A delay of zero or less sends at once instead of scheduling.
        if (delay <= 0) {
            this.sendEmptyMessage(what)
        } else {
            sendEmptyMessageDelayed(what, delay)
        }
    }

    /**
     * delay == 0: send directly.
     * delay > 0: send after delay time.
     *
     */
    fun sendMessageDelay(what: Int, obj: Any, delay: Long = 0) {
        val message = obtainMessage(what, obj)
        if (delay <= 0) {
            this.sendMessage(message)
        } else {
            sendMessageDelayed(message, delay)
        }
    }
}
