/*
 * Keeps one app's remote tracking configuration in a CloudConfigSnapshot and exposes its values
 * through the ConfigSnapshot getters. The holder starts with empty defaults in the constructor.
 * init then subscribes to app config, flexible config, event rules, event blacklist and global
 * domain feeds, and each callback replaces its part of the holder. App config values are clamped
 * into fixed ranges before being stored, and each update redraws the random hash upload time.
 * notifyUpdate forwards product update pushes to the global manager and to the controls that init
 * created, so it does nothing per app before init runs.
 */
package com.oplus.nearx.track.internal.remoteconfig

import cloudconfig.interceptor.CloudConfigSnapshot
import com.google.common.collect.m1
import com.heytap.nearx.cloudconfig.observable.Scheduler
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.AppConfigFlexibleEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventBlackEntity
import com.oplus.nearx.track.internal.remoteconfig.cloudconfig.entity.EventRuleEntity
import com.oplus.nearx.track.internal.remoteconfig.control.AppConfigControl
import com.oplus.nearx.track.internal.remoteconfig.control.GlobalDomainControl
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.LogUtil.logger
import tracklog.HLogManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * The getters map interface names onto different config fields. getPriority returns
 * hashUploadIntervalCount, getName returns region, getTimeout returns balanceHeadSwitch, getMaxAge
 * returns balanceFlushIntervalTime, getUrl returns country and isForceUpdate returns
 * enableUploadTrack.
 */
class RemoteAppConfigManager(val appId: Long) : ConfigSnapshot {
    /**
     * Started after every successful event rule query and given setInterval(appId) when that query
     * fails.
     */
    var eventRuleListener: ConfigScheduler? = null
    private var globalDomainControl: GlobalDomainControl? = null
    val configHolder = CloudConfigSnapshot()
    /**
     * Random delay drawn from the hashTimeFrom..hashTimeUntil range. It is drawn once at
     * construction from the default entity and again on every app config update.
     */
    private var hashUploadTime: Long = 0
    private var appConfigControl: AppConfigControl? = null

    // Set once the event rule query has succeeded
    var eventRulesLoaded = false

    init {
        configHolder.appConfig = AppConfigEntity()
        configHolder.appConfigFlexible = AppConfigFlexibleEntity()
        configHolder.region = ""
        configHolder.country = ""
        configHolder.areaHosts = emptyList()
        configHolder.eventRules = emptyMap()
        configHolder.eventBlacklists = emptyMap()
        // Must run after appConfig is assigned above, because generateHashUploadTime reads
        // hashTimeFrom and hashTimeUntil from it.
        hashUploadTime = generateHashUploadTime()
    }

    override fun getPriority(): Int {
        logger.d(TAG, "appId=[$appId] getHashUploadIntervalCount: ${configHolder.appConfig.hashUploadIntervalCount}", null)
        return configHolder.appConfig.hashUploadIntervalCount
    }

    override fun getName(): String {
        return configHolder.region
    }

    override fun getInterval(): Long {
        logger.d(TAG, "appId=[$appId] getUploadIntervalTime: ${configHolder.appConfig.uploadIntervalTime}", null)
        return configHolder.appConfig.uploadIntervalTime
    }

    override fun getTimeout(): Long {
        logger.d(TAG, "appId=[$appId] getBalanceHeaderSwitch: ${configHolder.appConfig.balanceHeadSwitch}", null)
        return configHolder.appConfig.balanceHeadSwitch
    }

    override fun getMaxAge(): Long {
        logger.d(TAG, "appId=[$appId] getBalanceFlushIntervalTime: ${configHolder.appConfig.balanceFlushIntervalTime}", null)
        return configHolder.appConfig.balanceFlushIntervalTime
    }

    override fun isEnabled(): Boolean {
        logger.d(TAG, "appId=[$appId] getBalanceSwitch: ${configHolder.appConfig.balanceSwitch}", null)
        return configHolder.appConfig.balanceSwitch
    }

    override fun getLastUpdateTime(): Long {
        logger.d(TAG, "appId=[$appId] getHashUploadIntervalTime: $hashUploadTime", null)
        return hashUploadTime
    }

    override fun getUrl(): String {
        return configHolder.country
    }

    override fun getRetryCount(): Int {
        logger.d(TAG, "appId=[$appId] getUploadIntervalCount: ${configHolder.appConfig.uploadIntervalCount}", null)
        return configHolder.appConfig.uploadIntervalCount
    }

    override fun isForceUpdate(): Boolean {
        logger.d(TAG, "appId=[$appId] enableUploadTrack: ${configHolder.appConfigFlexible.enableUploadTrack}", null)
        return configHolder.appConfigFlexible.enableUploadTrack
    }

    fun isDisableNetConnectedFlush(): Boolean {
        logger.d(TAG, "appId=[$appId] getDisableNetConnectedFlush: ${configHolder.appConfig.disableNetConnectedFlush}", null)
        return configHolder.appConfig.disableNetConnectedFlush
    }


    /**
     * Returns a random value between the two bounds and accepts them in either order. For example,
     * from=15000 and until=20000 gives a value in [15000, 20000], with until included. From=30000
     * and until=20000 gives [20000, 30000), so the larger bound is excluded in that case.
     */
    fun generateHashUploadTime(): Long {
        val hashUploadTimeFrom = configHolder.appConfig.hashTimeFrom
        val hashUploadTimeUntil = configHolder.appConfig.hashTimeUntil
        return (if (hashUploadTimeFrom <= hashUploadTimeUntil) {
            Random.nextLong(hashUploadTimeFrom, hashUploadTimeUntil + 1)
        } else {
            Random.nextLong(hashUploadTimeUntil, hashUploadTimeFrom)
        })
    }

    /**
     * Registers all remote config subscriptions for this appId. Callbacks for the event rule feed
     * run on Scheduler.io, so fields in configHolder may be replaced from another thread.
     */
    internal fun init(isTestDevice: Boolean) {
        logger.d(TAG, "appId=[$appId] init appConfig starting... isTestDevice=[$isTestDevice]", null)
        //请求global域名
        initGlobalDomainControl(isTestDevice)
        val appConfigControl = AppConfigControl(appId, isTestDevice)
        appConfigControl.subscribeAppConfig {
            logger.d(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] query appConfig success..." +
                            " appConfig result: $it", null)
            with(configHolder) {
                // Clamps incoming values in place before storing them. uploadIntervalCount goes to
                // 30..100, uploadIntervalTime to 5 s..5 min, both hash times to 15 s..6 h, and
                // hashUploadIntervalCount to 100..500. balanceIntervalTime goes to 15 s..1 day and
                // balanceFlushIntervalTime to 15 s..7 days. For example, uploadIntervalCount 150
                // becomes 100 and 10 becomes 30.
                if (it.uploadIntervalCount > 100) {
                    it.uploadIntervalCount = 100
                }
                if (it.uploadIntervalCount < 30) {
                    it.uploadIntervalCount = 30
                }
                if (it.uploadIntervalTime > 300_000) {
                    it.uploadIntervalTime = 300_000
                }
                if (it.uploadIntervalTime < 5000) {
                    it.uploadIntervalTime = 5000
                }
                if (it.hashTimeFrom > 21600_000) {
                    it.hashTimeFrom = 21600_000
                }
                if (it.hashTimeFrom < 15_000) {
                    it.hashTimeFrom = 15_000
                }
                if (it.hashTimeUntil > 21600_000) {
                    it.hashTimeUntil = 21600_000
                }
                if (it.hashTimeUntil < 15_000) {
                    it.hashTimeUntil = 15_000
                }
                if (it.hashUploadIntervalCount > 500) {
                    it.hashUploadIntervalCount = 500
                }
                if (it.hashUploadIntervalCount < 100) {
                    it.hashUploadIntervalCount = 100
                }
                if (it.balanceIntervalTime > 86400_000) {
                    it.balanceIntervalTime = 86400_000
                }
                if (it.balanceIntervalTime < 15_000) {
                    it.balanceIntervalTime = 15_000
                }
                if (it.balanceFlushIntervalTime > 7 * 86400_000L) {
                    it.balanceFlushIntervalTime = 7 * 86400_000L
                }
                if (it.balanceFlushIntervalTime < 15_000) {
                    it.balanceFlushIntervalTime = 15_000
                }
                appConfig = it
                // Redrawn after the clamped entity is stored, so the delay falls within 15 s..6 h.
                hashUploadTime = generateHashUploadTime()
                logger.d(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] query appConfig success" +
                                " update hashUploadTime:$hashUploadTime", null)
                // HLog is only touched when its logger is available. It is initialised only when
                // enabled, but setEnabled always receives the flag, so a later false switches it
                // off.
                if (HLogManager.getInstance().isLoggerAvailable()) {
                    if (it.enableHLog) {
                        HLogManager.getInstance().init(AppContextProvider.getContext())
                    }
                    HLogManager.getInstance().setEnabled(it.enableHLog)
                }
                logger.d("HLog", "appId=[$appId], HLog function is ${it.enableHLog}", null)
            }
        }
        appConfigControl.subscribeFlexibleConfig {
            logger.d(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] query appConfigFlexibleEntity " +
                            "success... appConfigFlexibleEntity result: $it", null)
            with(configHolder) {
                appConfigFlexible = it
                if (!it.enableUploadTrack) {
                    // Reads the appConfigControl field, which is assigned only at the end of init.
                    // If this callback fires before then, the field is still null and checkUpdate2
                    // is skipped.
                    this@RemoteAppConfigManager.appConfigControl?.checkUpdate2()
                }
            }
        }
        appConfigControl.eventRuleSubscription = appConfigControl.cloudConfig()
            .from(appConfigControl.eventRuleConfigCode)
            .defaultValue(emptyList<EventRuleEntity>())
            .observableList(EventRuleEntity::class.java)
            .subscribeOn(Scheduler.io())
            .subscribe(
            { it: List<EventRuleEntity> ->
                with(configHolder) {
                    // Rules are keyed as eventType + "_" + eventId, and later duplicates overwrite
                    // earlier ones. An empty result leaves the previous rule map in place instead
                    // of clearing it.
                    if (it.isNotEmpty()) {
                        val tempMap = ConcurrentHashMap<String, EventRuleEntity>()
                        it.forEach { entity: EventRuleEntity ->
                            tempMap[entity.eventType + "_" + entity.eventId] = entity
                        }
                        eventRules = tempMap
                    }

                    // 修改是否是第一个请求标记位
                    if (it.isNotEmpty()) {
                        // A non-empty result clears the first-request flag in memory and in
                        // preferences, writing only when it is still set. An empty result sets the
                        // flag back to true in both places.
                        if (ContextManager.getTrackApi(appId).firstRequestEventRule) {
                            ContextManager.getTrackApi(appId).firstRequestEventRule = false
                            SharePreferenceHelper.getSharePreference(appId).putBoolean("is_first_request_event_rule", false)
                        }
                    } else {
                        ContextManager.getTrackApi(appId).firstRequestEventRule = true
                        SharePreferenceHelper.getSharePreference(appId).putBoolean("is_first_request_event_rule", true)
                        logger.i(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] query appConfig success... " +
                                        "eventRule result is empty allow upload")
                    }

                    eventRuleListener?.start()
                    logger.d(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] query appConfig success... " +
                                    "eventRule result: $it", null)
                    // Set on every successful callback, including an empty result. A failed query
                    // leaves it unchanged.
                    eventRulesLoaded = true
                    // Store each rule's bitmap config under "<key>_dcc" in the background
                    LogUtil.execute {
                        // Iterates the rule map obtained through ContextManager for this appId,
                        // not the local configHolder reference.
                        for ((key, value) in ContextManager.getTrackApi(appId).remoteConfigManager.configHolder.eventRules) {
                            if (value == null) {
                                continue
                            }

                            val oldBitmap = SharePreferenceHelper.getSharePreference(appId).getLong("${key}_dcc")
                            // Writes "<key>_dcc" only when the stored or the new bitmap is
                            // non-zero. A rule whose value is zero and that was never stored
                            // creates no preference entry, while a previously non-zero value is
                            // overwritten with zero.
                            if (oldBitmap != 0L || value.bitMapConfig != 0L) {
                                SharePreferenceHelper.getSharePreference(appId).putLong("${key}_dcc", value.bitMapConfig)
                            }
                        }
                    }
                }
            }) {
            // 请求CloudConfig失败

            eventRuleListener?.setInterval(appId)

            // On failure the rules and the first-request flag are left as they were.
            logger.d(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] eventRule" +
                            " subscribe error: ${it.message}", null)
        }
        appConfigControl.subscribeBlackList {
            with(configHolder) {
                // Uses the same eventType_eventId keying as the rules. An empty blacklist result
                // keeps the previous map.
                if (it.isNotEmpty()) {
                    val tempMap = ConcurrentHashMap<String, EventBlackEntity>()
                    it.forEach { entity: EventBlackEntity ->
                        tempMap[entity.eventType + "_" + entity.eventId] = entity
                    }
                    eventBlacklists = tempMap
                }
            }
            logger.d(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] query appConfig success... " +
                            "blackEventRule result: $it", null)
        }
        // Assigned after all subscriptions are registered. notifyUpdate and the flexible config
        // callback see null until this line runs.
        this.appConfigControl = appConfigControl

        // Loads the persisted first-request flag and defaults to true when nothing was stored.
        ContextManager.getTrackApi(appId).firstRequestEventRule = SharePreferenceHelper.getSharePreference(appId)
                .getBoolean("is_first_request_event_rule", true)
    }

    /**
     * Maps domain entries by tag. BIZ sets region, which getName returns, and TECH sets country,
     * which getUrl returns. If several entries share a tag, the last one wins, and entries with
     * other tags are only logged.
     */
    fun initGlobalDomainControl(isTestDevice: Boolean) {
        val control = GlobalDomainControl(appId, isTestDevice)
        control.subscribeDomain {
            m1.n {
                logger.d(TAG, "appId=[$appId] isTestDevice=[$isTestDevice] " +
                                "query appConfig success... globalDomain result: $it", null)
            }
            with(configHolder) {
                it.forEach { entity ->
                    when (entity.tag) {
                        "BIZ" -> {
                            region = entity.host
                        }
                        "TECH" -> {
                            country = entity.host
                        }
                        else -> {
                            logger.d(
                                "AppGlobalCloudConfig",
                                "globalDomain tag not in [BIZ,TECH]"
                            )
                        }
                    }
                }
                // The full list is stored as-is, including entries whose tag matched neither case.
                areaHosts = it
            }
        }
        globalDomainControl = control
    }

    /**
     * Forwards the update to RemoteGlobalConfigManager first, then to the domain control and the
     * app config control. Before init both controls are null, so only the global manager is
     * notified.
     */
    internal fun notifyUpdate(control: Int, productId: String) {
        logger.d(TAG, "appId=[$appId] ===notifyUpdate===", null)
        RemoteGlobalConfigManager.notifyUpdate(control, productId)

        globalDomainControl?.onProductUpdated(control, productId)

        appConfigControl?.onProductUpdated(control, productId)
    }

    companion object {
        private const val TAG = "RemoteConfigManager"
    }
}
