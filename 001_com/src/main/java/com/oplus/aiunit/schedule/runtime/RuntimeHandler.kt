/*
 * Runs AIRuntimeManager's work-looper messages. MSG_NOTIFY_SUB_PROC passes a Bundle in obj to each
 * runtime in aiRuntimeMap, and MSG_KILL_SERVICE calls killServiceProcess with the class name from
 * obj and the error code from arg1.
 */
package com.oplus.aiunit.schedule.runtime

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.oplus.rensalia.base.utils.LogUtil

class RuntimeHandler(private val manager: AIRuntimeManager, looper: Looper) : Handler(looper) {

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            AIRuntimeManager.MSG_NOTIFY_SUB_PROC -> {
                LogUtil.info("AIRuntimeManager", "handleMessage: MSG_NOTIFY_SUB_PROC")
                val obj = msg.obj
                if (obj is Bundle) {
                    manager.aiRuntimeMap.forEach { (_, runtime) ->
                        runtime.notifyProcState(obj)
                    }
                }
            }

            AIRuntimeManager.MSG_KILL_SERVICE -> {
                // A non-String obj becomes null and the kill is skipped; other what values are
                // only logged.
                val serviceClassName = msg.obj as? String
                val errorId = msg.arg1
                LogUtil.info("AIRuntimeManager", "handleMessage: MSG_KILL_SERVICE serviceClassName=$serviceClassName errorCode=$errorId")

                serviceClassName?.let {
                    manager.killServiceProcess(it, errorId)
                }
            }

            else -> {
                LogUtil.debug("AIRuntimeManager", "handleMessage ${msg.what}: do nothing")
            }
        }
    }
}
