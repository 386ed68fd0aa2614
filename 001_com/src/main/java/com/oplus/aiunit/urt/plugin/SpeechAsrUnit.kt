/*
 * A plugin unit variant that counts as active whenever it is not idle. When the base pre-check
 * fails, it reports the failure in two ways: as a JSON result on the request frame and as a
 * separate status frame sent to the client messenger. The failure code is still returned to the
 * caller.
 */
package com.oplus.aiunit.urt.plugin

import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.callback.IAIMessenger
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.urt.base.UnitTaskHandler
import org.json.JSONObject

class SpeechAsrUnit constructor(
    proxy: IAIPlugin?,
    taskConfig: OapTaskConfig,
    callback: UnitTaskHandler?
) : PluginUnit(proxy, taskConfig, callback) {
    override fun isActive(): Boolean {
        return !isIdle
    }

    override fun preCheck(framePackage: FramePackage, stage: Int): ErrorCode {
        val preCheck = super.preCheck(framePackage, stage)
        if (preCheck != ErrorCode.kErrorNone) {
            // A failed check with value N yields {"code":N,"msg":"preCheck
            // fail","message":"preCheck fail"}, and the same text goes to both the frame and the
            // messenger.
            val gson = JSONObject().apply {
                put("code", preCheck.value())
                put("msg", "preCheck fail")
                put("message", "preCheck fail")
            }
            framePackage.setJsonResultParam(gson.toString())
            // A new frame keeps the client notice apart from the request frame, using the public
            // keys defined in PluginUnit.
            val asrResp = FramePackage().apply {
                //通知外围状态
                setParam(KEY_STATUS, 0)//0 失败
                setParam(KEY_RESULT, gson.toString())
                setParam(KEY_CACHE, false)
            }
            // A missing messenger gives null, which is passed to send as it is.
            val callback: IAIMessenger? = framePackage.paramPackage
                .getParamCallback("package:client_messenger") as IAIMessenger?
            send(callback, asrResp)
        }
        return preCheck
    }
}
