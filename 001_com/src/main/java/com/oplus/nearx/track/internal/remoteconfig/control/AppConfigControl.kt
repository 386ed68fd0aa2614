/*
 * Connects one app's remote configuration to callbacks. The product id is built from the app id,
 * with a test suffix when isTest is set, and random-time requests are enabled only outside test
 * mode. The parser maps each entity class to its config key at version 1. The base class feeds
 * that parser, together with the listed service classes, into the lazily built CloudConfigCtrl.
 * Each subscribe method reads one key from that control with a default value, runs on the IO
 * scheduler, logs errors instead of rethrowing them, and keeps the returned Disposable in its own
 * field.
 */
package com.oplus.nearx.track.internal.remoteconfig.control

import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.observable.Disposable
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import com.oplus.nearx.track.internal.utils.LogUtil

/**
 * @Description APP级别配置
 */
class AppConfigControl(appId: Long, isTest: Boolean) :
    BaseControl(
        if (isTest) String.format(
            "compass_%s_test",
            appId
        ) else String.format("compass_%s", appId), !isTest, appId, com.oplus.nearx.track.internal.common.content.AppContextProvider.getAppRegion()) {
    /**
     * 当前的 		Key 为："BUSINESS_{appId}_CONFIG"
     * 采样点配置	Key 为："BUSINESS_{appId}_CONFIG_FLEXIBLE"
     * 黑名单		Key 为："BUSINESS_{appId}_BanList_V3"
     * 事件规则		Key 为："BUSINESS_{appId}_EventRule_V3"
     */

    private val appConfigKey: String = String.format("BUSINESS_%s_CONFIG", appId)
    /**
     * Each key follows the same pattern. For appId 42 the app key is "BUSINESS_42_CONFIG" and this
     * one is "BUSINESS_42_CONFIG_FLEXIBLE".
     */
    private val flexibleConfigKey: String = String.format("BUSINESS_%s_CONFIG_FLEXIBLE", appId)
    private val blackListKey: String = String.format("BUSINESS_%s_BanList_V3", appId)
    private val eventRuleKey: String = String.format("BUSINESS_%s_EventRule_V3", appId)

    override fun createParser(): ConfigParser {
        return object : ConfigParser {
            /**
             * Called with an entity class: each known class gets its own key at version 1, and any
             * other class falls through to the else branch, still at version 1.
             */
            override fun configInfo(service: Class<out Any>): Pair<String, Int> {
                return when (service) {
                    EventRuleEntity::class.java -> {
                        eventRuleKey to 1
                    }
                    AppConfigEntity::class.java -> {
                        appConfigKey to 1
                    }
                    AppConfigFlexibleEntity::class.java -> {
                        flexibleConfigKey to 1
                    }
                    EventBlackEntity::class.java -> {
                        blackListKey to 1
                    }
                    else -> {
                        "" to 1
                    }
                }
            }

        }
    }

    /**
     * Read only once, when the base class first builds control, so changing this list only affects
     * controls that have not been built yet.
     */
    override fun serviceClasses(): List<Class<*>> {
        return listOf(EventRuleEntity::class.java, AppConfigEntity::class.java, EventBlackEntity::class.java)
    }

    /**
     * Holds the subscriptions made below; each subscribe call overwrites its field, so only the
     * latest Disposable stays reachable from here.
     */
    private var appConfigDisposable: Disposable? = null
    private var flexibleConfigDisposable: Disposable? = null
    private var blackListDisposable: Disposable? = null
    private var eventRuleDisposable: Disposable? = null

    /**
     * Touching control here builds the CloudConfigCtrl on first use. AppConfigEntity() serves as
     * the default value for appConfigKey, and work is scheduled on the IO scheduler.
     */
    fun subscribeAppConfigEntityControl(subscriber: (AppConfigEntity) -> Unit) {
        appConfigDisposable = control.from(appConfigKey)
            .defaultValue(AppConfigEntity())
            .observable(AppConfigEntity::class.java)
            .subscribeOn(Scheduler.io())
            .subscribe(subscriber, {
                // Failures are only logged at debug level with their message, so the subscriber
                // gets no callback when an error occurs.
                LogUtil.logger.d(
                    "AppConfigControl",
                    "appConfig subscribe error: ${it.message}", null
                )
            })
    }

    fun subscribeAppConfigFlexibleEntityControl(subscriber: (AppConfigFlexibleEntity) -> Unit) {
        flexibleConfigDisposable = control.from(flexibleConfigKey)
            .defaultValue(AppConfigFlexibleEntity())
            .observable(AppConfigFlexibleEntity::class.java)
            .subscribeOn(Scheduler.io())
            .subscribe(subscriber, {
                LogUtil.logger.d(
                    "AppConfigControl",
                    "appFlexibleConfig subscribe error: ${it.message}", null
                )
            })
    }

    /**
     * The black list is observed as a list of entities, with an empty list as the default.
     */
    fun subscribeBlackEntityControl(subscriber: (List<EventBlackEntity>) -> Unit) {
        blackListDisposable = control.from(blackListKey)
            .defaultValue(listOf())
            .observableList(EventBlackEntity::class.java)
            .subscribeOn(Scheduler.io())
            .subscribe(subscriber, {
                LogUtil.logger.d(
                    "AppConfigControl",
                    "blackEntity subscribe error: ${it.message}", null
                )
            })
    }

    companion object {
    }
}
