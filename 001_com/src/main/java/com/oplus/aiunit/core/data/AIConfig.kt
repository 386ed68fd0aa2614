package com.oplus.aiunit.core.data

/**
 * One unit of a detect as the clients get it in "package::ai_config_list" (as JSON).
 */
class AIConfig(
    var detectName: String,
    var unitId: Int,
    var unitVersion: Long
) {
    var unitName: String? = null
    var support: Boolean = false
    var minSdk: Int = 0
    var minApi: Int = 0
}
