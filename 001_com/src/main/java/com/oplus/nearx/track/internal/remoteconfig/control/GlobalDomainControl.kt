/*
 * Supplies per-app domain host lists from remote config, under a fixed global product id and the
 * global region, without random-time requests. The key is built from the app id, with a _TEST
 * suffix in test mode, and the parser returns it at version 1 for every class. subscribeControl
 * gets an AreaHostService from control for that key and streams host lists on the IO scheduler.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.AreaHostEntity
import com.heytap.nearx.cloudconfig.AreaHostService
import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.utils.LogUtil

/**
 * SDK全局域名配置
 */
class GlobalDomainControl(appId: Long, isTest: Boolean) : BaseControl(
    "YOUR_GLOBAL_DOMAIN_PRODUCT_ID", false, appId,
    com.oplus.nearx.track.internal.common.content.AppContextProvider.getGlobalRegion()
) {
    /**
     * For appId 42 this gives "BUSINESS_42_DOMAIN", or "BUSINESS_42_DOMAIN_TEST" in test mode.
     */
    private val domainKey: String = if (isTest) {
        String.format("BUSINESS_%s_DOMAIN_TEST", appId)
    } else String.format("BUSINESS_%s_DOMAIN", appId)

    override fun createParser(): ConfigParser {
        return object : ConfigParser {
            override fun configInfo(service: Class<out Any>): Pair<String, Int> {
                return domainKey to 1
            }
        }
    }

    override fun serviceClasses(): List<Class<*>> {
        return listOf(AreaHostEntity::class.java)
    }

    private var subscription: Disposable? = null

    fun subscribeControl(subscriber: (List<AreaHostEntity>) -> Unit) {
        // The key and version passed here match the parser's answer. Errors are logged at debug
        // level and the subscriber is not called.
        subscription = control.create(AreaHostService::class.java, domainKey, 1)
            .observeHosts()
            .subscribeOn(Scheduler.io())
            .subscribe(subscriber, {
                LogUtil.logger.d(
                    "GlobalDomainControl",
                    "subscribe error: ${it.message}", null
                )
            })
    }

    companion object {
    }
}
