/*
 * Decides whether a diff fetch for ACDP configuration may run now and whether config-update
 * retries remain. checkUrlsUpdateAllow walks a fixed precedence of triggers (push, settings, app,
 * OTA change, region change, fetch-error retry, auto) and returns the first that applies as a
 * DiffUpdateInfo with its reason and priority. The interval, counter and retry gates read state
 * kept in DiffCheckStateStore. The on* callbacks write that state back after each fetch or config
 * update, so later checks only reflect outcomes that callers report.
 */
package com.oplus.rensalia.update.acdp.diff

import com.oplus.rensalia.base.store.CommonUnitStore
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.update.acdp.data.AcdpUpdateConfig
import com.oplus.rensalia.update.acdp.data.ConfigUpdateHighPriorityEvent
import com.oplus.rensalia.update.acdp.data.ConfigUpdateLowPriorityEvent
import com.oplus.rensalia.update.acdp.data.ConfigUpdateMiddlePriorityEvent
import com.oplus.rensalia.update.acdp.data.ConfigUpdateReason
import com.oplus.rensalia.update.acdp.data.DiffUpdateInfo
import dratelin.event.UpdateEvent

/**
 * check interval between ACDP diff
 */
class AcdpUpdateAllowChecker(private val acdpUpdateConfig: AcdpUpdateConfig) {

    companion object {
        private const val TAG = "DiffIntervalChecker"

        // 间隔一段时间才可以检查一次
        private const val CHECK_INTERNAL_TIME = 30 * 60 * 1000L
    }

    /**
     * Created on first use; every gate and callback below reads and writes through this one store.
     */
    private val diffCheckStateStore by lazy { DiffCheckStateStore() }

    /**
     * check allow business update by configured update interval
     */
    private fun canAppCheckUpdate(acdpUpdateConfig: AcdpUpdateConfig): Boolean {
        val currentTime = System.currentTimeMillis()
        val lastCheckDiffTime = diffCheckStateStore.lastCheckDiffTime
        // Two gates in order: first a minimum gap from getRandomInterval, then either the full
        // updateInterval has passed (counter reset, allow) or the per-interval counter still has
        // room. Because the first test uses < and the second uses >, an elapsed time exactly equal
        // to updateInterval goes to the counter branch.
        if (currentTime - lastCheckDiffTime < acdpUpdateConfig.getRandomInterval()) {
            LogUtil.debug(TAG, "canAppCheckUpdate, random interval limit")
            return false
        }

        // Example: updateInterval 60 min, maxAppCheckUpdateNumInUpdateInterval 3, last fetch at
        // 10:00. At 11:05 the counter is reset and the call passes; at 10:20 it passes only while
        // businessCheckNum is 0, 1 or 2. The reset happens here at check time, while
        // onFetchSuccess does the increment.
        return if (currentTime - lastCheckDiffTime > acdpUpdateConfig.updateInterval) {
            LogUtil.debug(TAG, "canAppCheckUpdate, interval satisfy")
            diffCheckStateStore.updateBusinessCheckNum(0)
            true
        } else {
            val businessCheckNum = diffCheckStateStore.businessCheckNum
            if (businessCheckNum < acdpUpdateConfig.maxAppCheckUpdateNumInUpdateInterval) {
                LogUtil.debug(TAG, "canAppCheckUpdate, num satisfy")
                true
            } else {
                false
            }
        }
    }

    /**
     * check allow auto update by configured update interval
     */
    private fun canAutoUpdate(acdpUpdateConfig: AcdpUpdateConfig): Boolean {
        val currentTime = System.currentTimeMillis()
        val retryAfterTime = diffCheckStateStore.retryAfterTime
        // retryAfterTime is compared with the clock directly, so it is an absolute time in
        // milliseconds as stored by onRetryAfter; the default 0 never blocks.
        if (currentTime <= retryAfterTime) {
            return false
        }

        val lastCheckDiffTime = diffCheckStateStore.lastCheckDiffTime
        if (currentTime - lastCheckDiffTime < acdpUpdateConfig.getRandomInterval()) {
            LogUtil.debug(TAG, "canAutoUpdate:random interval limit")
            return false
        }

        // Same interval and counter rules as canAppCheckUpdate, but with the auto counter and its
        // own maximum.
        return if (currentTime - lastCheckDiffTime > acdpUpdateConfig.updateInterval) {
            LogUtil.debug(TAG, "canAutoUpdate:interval satisfy")
            diffCheckStateStore.updateAutoCheckNum(0)
            true
        } else {
            val autoCheckNum = diffCheckStateStore.autoCheckNum
            if (autoCheckNum < acdpUpdateConfig.maxAutoUpdateNumInUpdateInterval) {
                LogUtil.debug(TAG, "canAutoUpdate:num satisfy")
                true
            } else {
                false
            }
        }
    }

    private fun isLastFetchError(): Boolean {
        // A stored code of 0 (nothing stored yet) counts as an error only if the configured retry
        // codes contain 0.
        val lastResponseCode = diffCheckStateStore.diffResponseCode
        return acdpUpdateConfig.responseErrorRetryCodes.contains(lastResponseCode)
    }

    fun checkConfigUpdateAllow(isUrlsUpdated: Boolean): Boolean {
        // A fresh URL update bypasses the retry cap. Otherwise config updates stop once
        // onConfigUpdateFail has run maxRetryCnt times with no onConfigUpdateSuccess in between.
        if (isUrlsUpdated) {
            LogUtil.debug(TAG, "checkConfigUpdateAllow, diff updated")
            return true
        }
        val retryCount = diffCheckStateStore.configUpdateRetryCount
        val allow = retryCount < acdpUpdateConfig.maxRetryCnt
        LogUtil.debug(TAG, "checkConfigUpdateAllow, retryCount=$retryCount, allow=$allow")
        return allow
    }

    /**
     * check interval between check diff
     */
    fun checkIntervalLimit(): Boolean {
        // True once at least CHECK_INTERNAL_TIME (30 minutes) has passed since the last recorded
        // fetch. Only onFetchError and onFetchSuccess move that time, so unknown and retry-after
        // results do not restart the wait.
        val currentTime = System.currentTimeMillis()
        return (currentTime -
                diffCheckStateStore.lastCheckDiffTime) >= CHECK_INTERNAL_TIME
    }

    /**
     * check allow diff update, return whether allowed with its reason and priority
     */
    fun checkUrlsUpdateAllow(eventList: List<UpdateEvent>): DiffUpdateInfo {

        // Separate passes per event type make precedence depend on type, not list order: a
        // SETTINGS_CALL at index 0 still loses to an OPUSH at index 1.
        eventList.forEach {
            if (it.eventId == EventId.OPUSH) {
                val result = DiffUpdateInfo(true, ConfigUpdateReason.FORCE.reason,
                    ConfigUpdateHighPriorityEvent.OPUSH.priority)
                LogUtil.info(TAG, "triggered by OPush, check result: $result")
                return result
            }
        }

        eventList.forEach {
            if (it.eventId == EventId.SETTINGS_CALL) {
                val result = DiffUpdateInfo(true, ConfigUpdateReason.FORCE.reason,
                    ConfigUpdateHighPriorityEvent.SETTINGS.priority)
                LogUtil.info(TAG, "triggered by Settings call, check result: $result")
                return result
            }
        }

        // Evaluated before looking for an app event, so it runs even when none is present and may
        // reset the business counter as a side effect.
        val canAppCheckUpdate = canAppCheckUpdate(acdpUpdateConfig)
        LogUtil.debug(TAG, "checkDiffInterval, app check update allow=$canAppCheckUpdate")
        eventList.forEach {
            if (it.eventId == EventId.APP_CHECK_UPDATE ||
                it.eventId == EventId.APP_CALL
            ) {
                val result = DiffUpdateInfo(canAppCheckUpdate,
                    ConfigUpdateReason.BUSINESS.reason,
                    ConfigUpdateHighPriorityEvent.APP.priority)
                LogUtil.info(TAG, "triggered by other app, check result: $result")
                return result
            }
        }

        // OTA and region changes force a fetch with no interval limits, ahead of error retry and
        // auto update.
        if (CommonUnitStore.isOtaTypeChange() || CommonUnitStore.isOtaVersionChange()) {
            val result = DiffUpdateInfo(true,
                ConfigUpdateReason.FORCE.reason,
                ConfigUpdateMiddlePriorityEvent.OTA.priority)
            LogUtil.info(TAG, "triggered by ota changed, check result: $result")
            return result
        }

        if (CommonUnitStore.isRegionChange()) {
            val result = DiffUpdateInfo(true,
                ConfigUpdateReason.FORCE.reason,
                ConfigUpdateMiddlePriorityEvent.REGION_CHANGE.priority)
            LogUtil.info(TAG, "triggered by region changed, check result: $result")
            return result
        }

        if (isLastFetchError()) {
            // After an error code, the only gate is the retry interval stored by onFetchError; the
            // auto interval and counters are not consulted.
            val matchRetryInterval = diffCheckStateStore.matchRetryInterval()
            val result = DiffUpdateInfo(matchRetryInterval,
                ConfigUpdateReason.FORCE.reason,
                ConfigUpdateMiddlePriorityEvent.DIFF_FETCH_RETRY.priority)
            LogUtil.info(TAG, "last fetch failed, check result: $result")
            return result
        }

        val result = DiffUpdateInfo(canAutoUpdate(acdpUpdateConfig),
            ConfigUpdateReason.AUTO.reason,
            ConfigUpdateLowPriorityEvent.AUTO.priority)
        LogUtil.info(TAG, "triggered by auto update, check result: $result")
        return result
    }

    fun onConfigUpdateFail() {
        val configUpdateRetryCount = diffCheckStateStore.configUpdateRetryCount
        // No upper bound here; checkConfigUpdateAllow compares the count with maxRetryCnt.
        val newRetryCount = configUpdateRetryCount + 1
        diffCheckStateStore.updateConfigUpdateRetryCount(newRetryCount)
        LogUtil.debug(TAG, "onConfigUpdateFail, retryCount: $newRetryCount")
    }

    fun onConfigUpdateSuccess() {
        diffCheckStateStore.updateConfigUpdateRetryCount(0)
    }

    fun onFetchError(resultCode: Int, retryInterval: Long? = null) {
        diffCheckStateStore.updateDiffResponseCode(resultCode)
        // Failures also stamp the check time, so the interval gates and the retry interval all
        // measure from this failure. A null retryInterval keeps whatever interval was stored
        // before.
        diffCheckStateStore.updateCheckDiffTime()
        retryInterval?.let {
            diffCheckStateStore.updateDiffRetryInterval(it)
        }
    }

    fun onFetchSuccess(resultCode: Int, updateReason: Int) {
        diffCheckStateStore.updateDiffResponseCode(resultCode)
        diffCheckStateStore.updateCheckDiffTime()
        // Only BUSINESS and AUTO fetches count toward their per-interval limits; FORCE fetches
        // update the time but no counter.
        if (updateReason == ConfigUpdateReason.BUSINESS.reason) {
            val appCheckUpdateNum = diffCheckStateStore.businessCheckNum
            diffCheckStateStore.updateBusinessCheckNum(appCheckUpdateNum + 1)
        } else if (updateReason == ConfigUpdateReason.AUTO.reason) {
            val autoCheckUpdateNum = diffCheckStateStore.autoCheckNum
            diffCheckStateStore.updateAutoCheckNum(autoCheckUpdateNum + 1)
        }
    }

    fun onFetchUnknown(resultCode: Int) {
        // Only the code is stored; the last check time is left as it was.
        diffCheckStateStore.updateDiffResponseCode(resultCode)
    }

    fun onRetryAfter(resultCode: Int, retryAfterTimeMills: Long) {
        // Stored as given and read by canAutoUpdate as an absolute deadline.
        diffCheckStateStore.updateDiffResponseCode(resultCode)
        diffCheckStateStore.updateRetryAfterTime(retryAfterTimeMills)
    }

}
