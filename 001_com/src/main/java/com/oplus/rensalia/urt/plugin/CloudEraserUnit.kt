/*
 * Cloud eraser unit that adds eraser host and region data to the plugin setup. It also appends
 * region fields to each result's JSON detail.
 */
package com.oplus.rensalia.urt.plugin

import com.oplus.rensalia.base.utils.Utils
import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.urt.base.ProcessResult
import com.oplus.aiunit.urt.base.UnitTaskHandler
import org.json.JSONObject

class CloudEraserUnit(proxy: IAIPlugin?, taskConfig: OapTaskConfig, callback: UnitTaskHandler?): PluginCloudUnit(proxy, taskConfig, callback) {
    override fun attach(configPackage: ConfigPackage?): Int {
        // The host name is sent only for a cloud-eraser running config and is otherwise an empty
        // string; a null configPackage skips both params but still reaches super.attach.
        configPackage?.paramPackage?.setParamStr("eraser_host_name", if (runningConfig.isCloudEraser()) runningConfig.hostName else "")
        configPackage?.paramPackage?.setParamStr("eraser_region", Utils.getCachedRegion())
        return super.attach(configPackage)
    }

    override fun processInner(framePackage: FramePackage): ProcessResult {
        val result = super.processInner(framePackage)
        // A null detail is returned unchanged; a non-null detail must parse as a JSON object, or
        // JSONObject throws here.
        result.detail?.let {
            val jsonObject = JSONObject(it)
            jsonObject.putOpt("region", Utils.getCachedRegion())
            jsonObject.putOpt("regionMark", Utils.getRegionMark())
            jsonObject.putOpt("regionApk", Utils.getRegionApk())
            result.detail = jsonObject.toString()
        }
        return result
    }
}
