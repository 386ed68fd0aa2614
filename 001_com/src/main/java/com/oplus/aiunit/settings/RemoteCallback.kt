/*
 * Adapts CheckUpdateListener events to the remote IAICallback by packing them into a Bundle passed
 * to onCall. Type 0 bundles carry a settings status and error code, type 1 bundles a UI status.
 * Any exception from a call is logged and clears the callback, so every later event is skipped.
 */
package com.oplus.aiunit.settings

import android.os.Bundle
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.toolkits.IAICallback
import listener.CheckUpdateListener

class RemoteCallback : CheckUpdateListener {

    var callback: IAICallback? = null

    fun sendCallback(status: Int, error: Int) {
        runCatching {
            callback?.let {
                val bundle = Bundle()
                bundle.putInt("package::error_code", error)
                bundle.putInt("ai::key::settings_callback_type", 0)
                bundle.putInt("ai::key::settings_status", status)
                it.onCall(bundle)
            }
        }.onFailure {
            LogUtil.e("CheckUpdateFragment", "Callback failed: ${it.stackTraceToString()}")
            callback = null
        }
    }

    override fun onError(error: Int) {
        this.sendCallback(0, error)
    }

    /**
     * Example: onSwitch(1) sends status 1 with the no-error code, while onError always sends
     * status 0.
     */
    override fun onSwitch(swtich: Int) {
        this.sendCallback(swtich, ErrorCode.kErrorNone.value())
    }

    override fun onUI(status: Int) {
        runCatching {
            callback?.let {
                val bundle = Bundle()
                bundle.putInt("package::error_code", ErrorCode.kErrorNone.value())
                bundle.putInt("ai::key::settings_callback_type", 1)
                bundle.putInt("ai::key::settings_ui_status", status)
                it.onCall(bundle)
            }
        }.onFailure {
            LogUtil.e("CheckUpdateFragment", "Callback failed: ${it.stackTraceToString()}")
            callback = null
        }
    }
}
