/*
 * Holds a mutable set of cloud configuration values: the app config entities, region and country,
 * the area host list, and event rules and blacklists keyed by string. Every field starts as null,
 * so readers must handle null.
 */
package cloudconfig.interceptor

import com.heytap.nearx.tangramconfig.AreaHostEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity

class CloudConfigSnapshot {
    var appConfig: AppConfigEntity? = null
    var appConfigFlexible: AppConfigFlexibleEntity? = null

    var region: String? = null
    var country: String? = null
    var areaHosts: List<AreaHostEntity>? = null

    var eventRules: MutableMap<String, EventRuleEntity>? = null
    var eventBlacklists: MutableMap<String, EventBlackEntity>? = null

    companion object
}
