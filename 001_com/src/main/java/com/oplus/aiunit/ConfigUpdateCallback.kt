/*
 * Reports the outcome of a configuration update request as an int under
 * "package::request_config_update_result" through aiCallback.notifyCallback, called with provider
 * as the implicit receiver. Success is judged by comparing the config's last update time with
 * requestTime, the value captured before the request.
 */
package com.oplus.aiunit

import android.os.Bundle

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.toolkits.IAICallback

import dratelin.event.UpdateEvent

class ConfigUpdateCallback(
    private val provider: RensaLiaProvider,
    private val requestTime: Long,
    private val aiCallback: IAICallback,
) : UpdateEvent.UpdateListener {
    /**
     * 1 means the update time changed, 2 means it did not, and 401 means it did not while
     * requestTime was -1. For example, with requestTime 500, an updateTime of 500 gives 2 and an
     * updateTime of 900 gives 1.
     */
    override fun onSuccess(configVersion: Long) {
        val updateTime = provider.configManager.getConfigLastUpdateTime()
        if (updateTime == requestTime) { // 配置未更新
            val resultCode: Int
            if (requestTime == -1L) {
                LogUtil.warn(TAG, "force update failed!")
                resultCode = 401
            } else {
                resultCode = 2
            }
            with(provider) {
                aiCallback.notifyCallback(Bundle().also {
                    it.putInt(
                        "package::request_config_update_result",
                        resultCode
                    )
                })
            }
        } else {
            LogUtil.info(TAG, "request_configuration_update:success")
            with(provider) {
                aiCallback.notifyCallback(Bundle().also {
                    it.putInt(
                        "package::request_config_update_result",
                        1
                    )
                })
            }
        }
    }

    /**
     * The failure code is passed to the callback unchanged, under the same key as the success
     * results.
     */
    override fun onFail(errorCode: Int) {
        with(provider) {
            aiCallback.notifyCallback(Bundle().also {
                it.putInt("package::request_config_update_result", errorCode)
            })
        }
    }

    companion object {
        private const val TAG = "RensaLiaProvider"
    }
}
