/*
 * Processes one BalanceEvent. Billing timestamps within seven days of NTP time are counted per
 * minute and stored as upload counts, then an upload runs inline if the time since the last upload
 * exceeds the remote max age. Realtime timestamps are stored as create counts, one row per
 * timestamp, floored to the minute. At the end the event's lists are nulled and the event returns
 * to the pool, so the caller must not touch it after run.
 */
package com.oplus.nearx.track.internal.balance

import com.oplus.nearx.track.internal.balance.TrackBalanceManager.Companion.BALANCE_LAST_UPLOAD_TIME
import com.oplus.nearx.track.internal.balance.TrackBalanceManager.Companion.ONE_DAY
import com.oplus.nearx.track.internal.balance.TrackBalanceManager.Companion.ONE_MIN
import com.oplus.nearx.track.internal.balance.TrackBalanceManager.Companion.TAG
import com.oplus.nearx.track.internal.common.ntp.NtpHelper
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import com.oplus.nearx.track.internal.utils.LogUtil
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import app.track.balance.BalanceUploadRequest

/**
 * @Description Task
 */
class BalanceEventTask(private val manager: TrackBalanceManager, private val event: BalanceEvent) : Runnable {
    override fun run() {
        //计费数据
        if (!event.timestamps.isNullOrEmpty()) {
            //计费数据分钟级聚合
            val insertMap = ConcurrentHashMap<Long, Long>()

            val timestamps = event.timestamps
            NtpHelper.getTime { time, _ ->
                timestamps?.forEach { ttl ->
                    //7天内的数据
                    if (time - ttl < ONE_DAY * 7) {
                        // Floors to the start of the minute: 125000 / 60000 = 2, and 2 * 60000
                        // gives 120000.
                        val tm = ttl / ONE_MIN * ONE_MIN
                        // The first hit for a minute stores 1 and later hits add one, so three
                        // timestamps in the same minute give a count of 3.
                        if (insertMap.containsKey(tm)) insertMap[tm]?.let { insertMap.replace(tm, it + 1) } else insertMap.putIfAbsent(tm, 1L)
                    }
                }
            }
            insertMap.forEach { (time, count) ->
                manager.balanceEventDao.insertUploadCount(event.uploadType, time, count)
            }
            //数据存储之后延迟上报
            NtpHelper.getTime { time, _ ->
                if (manager.lastUploadTime <= 0) manager.lastUploadTime = SharePreferenceHelper.getSharePreference(manager.appId).getLong(BALANCE_LAST_UPLOAD_TIME)
                // abs keeps the interval positive even if the stored time is ahead of the current
                // NTP time.
                val interval = abs(time - manager.lastUploadTime)
                val isTimeToUpload = interval > manager.remoteConfigManager.getMaxAge()
                LogUtil.logger.i(TAG, "appId=[${manager.appId}] checkBalanceUpload lastUploadTime=${manager.run { if (lastUploadTime <= 0) lastUploadTime = SharePreferenceHelper.getSharePreference(appId).getLong(BALANCE_LAST_UPLOAD_TIME); lastUploadTime }}, interval =$interval, isTimeToUpload=$isTimeToUpload", null)
                //如果大于上报间隔，则执行上报事件。
                if (isTimeToUpload) {
                    val balanceUploadRequest = BalanceUploadRequest(manager.appId)
                    BalanceUploadTask(manager.appId, manager.balanceEventDao, manager.remoteConfigManager, balanceUploadRequest).run()
                }
            }
        }
        //完整性数据
        event.realtimeTimestamps?.forEach { ttl ->
            //分钟级聚合
            val tm = ttl / ONE_MIN * ONE_MIN
            manager.balanceEventDao.insertCreateCount(event.uploadType, tm, 1)
        }
        // The lists are nulled before the event goes back to the pool, so a later obtain does not
        // see this batch's timestamps.
        synchronized(event) {
            event.realtimeTimestamps = null
            event.timestamps = null
            BalanceEvent.pool.offer(event)
        }
    }
}
