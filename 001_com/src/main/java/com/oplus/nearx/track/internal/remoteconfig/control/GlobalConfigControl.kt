/*
 * Builds the SDK-wide config control. It uses a fixed product id, the global region, app id -1 and
 * no random-time requests, and it exposes the global config as a list of GlobalConfigEntity. The
 * parser answers every class with the single config key at version 1. subscribeControl observes
 * that key on the IO scheduler, with an empty list as the default.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.GlobalConfigEntity
import com.oplus.nearx.track.internal.utils.LogUtil

/**
 * SDK全局配置
 */
class GlobalConfigControl(isTest: Boolean) :
    BaseControl("YOUR_GLOBAL_CONFIG_PRODUCT_ID", false, -1, com.oplus.nearx.track.internal.common.content.AppContextProvider.getGlobalRegion()) {
    companion object {
    }

    /**
     * Test mode reads a separate key, so test and release configs stay apart.
     */
    private val configKey: String = if (isTest) {
        "TrackGlobalConfig3_test"
    } else {
        "TrackGlobalConfig3"
    }

    override fun createParser(): ConfigParser {
        return object : ConfigParser {
            override fun configInfo(service: Class<out Any>): Pair<String, Int> {
                return configKey to 1
            }
        }
    }

    override fun serviceClasses(): List<Class<*>> {
        return listOf(GlobalConfigEntity::class.java)
    }

    private var subscription: Disposable? = null
    /**
     * A repeat call replaces the stored Disposable; errors are logged at debug level and are not
     * passed to the subscriber.
     */
    fun subscribeControl(subscriber: (List<GlobalConfigEntity>) -> Unit) {
        subscription = control.from(configKey)
            .defaultValue(listOf())
            .observableList(GlobalConfigEntity::class.java)
            .subscribeOn(Scheduler.io())
            .subscribe(subscriber, {
                LogUtil.logger.d(
                    "GlobalConfigControl",
                    "subscribe error: ${it.message}", null
                )
            })
    }

}
