/*
 * Handler base on a given Looper whose subclasses only supply processMessage. dispatchMessage and
 * handleMessage are final and catch any Throwable, logging it under DcsDataManager instead of
 * letting it leave the looper.
 */
package dcs.handler

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.oplus.rensalia.base.utils.LogUtil

internal abstract class DcsMessageHandler(looper: Looper) : Handler(looper) {
    private val handlerName: String = "DcsDataManager"

    abstract fun processMessage(msg: Message) //child implement

    final override fun dispatchMessage(msg: Message) {
        try {
            super.dispatchMessage(msg)
        } catch (tr: Throwable) {
            LogUtil.errorWithThrowable(handlerName, "dispatchMessage", tr)
        }
    }

    final override fun handleMessage(msg: Message) {
        try {
            processMessage(msg)
        } catch (tr: Throwable) {
            LogUtil.errorWithThrowable(handlerName, "handleMessage", tr)
        }
    }
}
