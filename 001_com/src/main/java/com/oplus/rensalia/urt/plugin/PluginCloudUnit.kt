/*
 * Declares no members of its own, so every behaviour comes from PluginUnit; being open lets
 * CloudEraserUnit extend it.
 */
package com.oplus.rensalia.urt.plugin

import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.aiunit.urt.plugin.PluginUnit
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.urt.base.UnitTaskHandler

open class PluginCloudUnit(proxy: IAIPlugin?, taskConfig: OapTaskConfig, callback: UnitTaskHandler?): PluginUnit(proxy, taskConfig, callback) {

}
