/*
 * A plugin unit variant that counts as active whenever it is not idle. Its pre-check lets requests
 * through when the base check reports the switch closed, and returns every other code unchanged.
 */
package com.oplus.aiunit.urt.plugin

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.urt.base.UnitTaskHandler

class SpeechAsrProUnit constructor(
    proxy: IAIPlugin?,
    taskConfig: OapTaskConfig,
    callback: UnitTaskHandler?
) : PluginUnit(proxy, taskConfig, callback) {
    override fun isActive(): Boolean {
        return !isIdle
    }

    /**
     * Only kErrorSwitchClose becomes kErrorNone. For example, the base returns kErrorSwitchClose,
     * so this logs and returns kErrorNone, and the request proceeds.
     */
    override fun preCheck(framePackage: FramePackage, stage: Int): ErrorCode {
        var preCheck = super.preCheck(framePackage, stage)
        if (preCheck == ErrorCode.kErrorSwitchClose) {
            // 开关关闭时不拦截
            LogUtil.info(tag, "preCheck, ignore kErrorSwitchClose: ${runningConfig.unitName}")
            preCheck = ErrorCode.kErrorNone
        }
        return preCheck
    }
}
