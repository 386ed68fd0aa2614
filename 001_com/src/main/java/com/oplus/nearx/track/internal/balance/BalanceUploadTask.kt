/*
 * Uploads the aggregated balance counts for one app and removes them once the server confirms. run
 * stops early when both hosts are blank, when the process is not the upload process, or when all
 * three completeness queries are empty. Otherwise it builds a head/body JSON and sends it to the
 * primary host, falling back to the backup host. On a response type of 200 it removes the sent
 * rows and records the NTP time as the manager's last upload time, both in memory and in shared
 * preferences.
 */
package com.oplus.nearx.track.internal.balance

import com.garberex.appcompat.animation.g
import com.google.common.collect.m1
import com.oplus.nearx.track.internal.balance.TrackBalanceManager.Companion.BALANCE_LAST_UPLOAD_TIME
import com.oplus.nearx.track.internal.common.ResponseHelper
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.common.ntp.NtpHelper
import com.oplus.nearx.track.internal.remoteconfig.ConfigSnapshot
import com.oplus.nearx.track.internal.remoteconfig.RemoteGlobalConfigManager
import com.oplus.nearx.track.internal.storage.db.app.balance.dao.BalanceEventDao
import com.oplus.nearx.track.internal.storage.sharedprefs.SharePreferenceHelper
import com.oplus.nearx.track.internal.utils.LogUtil
import com.oplus.nearx.track.internal.utils.TrackParseUtil
import org.json.JSONObject
import app.track.balance.BalanceUploadRequest

/**
 * @Description Event上传任务
 */
class BalanceUploadTask(val appId: Long,
                        private val balanceEventDao: BalanceEventDao,
                        private val remoteConfigManager: ConfigSnapshot,
                        private val balanceUploadRequest: BalanceUploadRequest) : Runnable {
    /**
     * Both hosts stay empty until run fills them from the config snapshot and the global config.
     */
    private var uploadHost = ""
    private var backUploadHost = ""

    override fun run() {
        uploadHost = remoteConfigManager.getName()
        backUploadHost = RemoteGlobalConfigManager.backUploadHost
        //如果上传域名为空且备份域名为空，不执行上传
        if (uploadHost.isBlank() && backUploadHost.isBlank()) {
            LogUtil.logger.d(TAG, "appId[$appId] uploadHost and backUploadHost is blank")
            return
        }
        if (!AppContextProvider.isUploadProcess) {
            LogUtil.logger.i(TAG, "upload: appId[$appId] current process isn't upload process", null)
            return
        }
        // Each query runs once, and these same lists are the ones later passed to removeBalance.
        val eventCompleteness = balanceEventDao.queryCompleteness()
        val costCompleteness = balanceEventDao.queryRealtimeCompleteness()
        val hashCompleteness = balanceEventDao.queryHashCompleteness()
        //如果数据都查不到，直接不上报
        if (eventCompleteness.isNullOrEmpty() && costCompleteness.isNullOrEmpty() && hashCompleteness.isNullOrEmpty()) {
            LogUtil.logger.d(TAG, "appId[$appId] balance data is null, don't upload")
            return
        }
        var bodyJson = JSONObject()
        with(bodyJson) {
            put("event_completeness", g.k(eventCompleteness))
            put("r_event_completeness", g.k(costCompleteness))
            put("hash_event_completeness", g.k(hashCompleteness))
        }
        val headMap = TrackParseUtil.commonHeadParams
        val head = TrackParseUtil.packBalanceHead(appId, remoteConfigManager.getTimeout())
        val data = JSONObject()
        with(data) {
            put("head", head)
            put("body", bodyJson)
        }
        var useUploadHost = uploadHost
        // With no primary host, the backup is used directly. Otherwise the backup is tried only
        // after a failed primary request and only if it is set; if not, the failed primary
        // response is kept.
        val response = if (useUploadHost.isBlank()) {
            m1.n { LogUtil.logger.i(TAG, "appId=[" + appId + "] globalDomain is not configured, use backUploadHost=" + backUploadHost, null) }
            useUploadHost = backUploadHost
            balanceUploadRequest.sendRequest(useUploadHost, data.toString())
        } else {
            val re = balanceUploadRequest.sendRequest(useUploadHost, data.toString())
            if (!re.isSuccess()) {
                m1.n { LogUtil.logger.i(TAG, "appId[$appId] balance uploadHost=" + uploadHost + " request error ${re.msg}, use backUploadHost=" + backUploadHost, null) }
                if (backUploadHost.isNotBlank()) {
                    useUploadHost = backUploadHost
                    balanceUploadRequest.sendRequest(useUploadHost, data.toString())
                } else re
            } else re
        }
        LogUtil.logger.i(TAG, "appId[$appId] balance upload success\t $bodyJson", null)
        // Logs a copy of the payload with the client id, uuid and carrier removed from the head;
        // data itself is left unchanged.
        LogUtil.logger.i(TAG, "appId[$appId] balance upload data:\n ${JSONObject(data.toString()).apply {
            optJSONObject("head")?.apply {
                this.remove("\$client_id")
                this.remove("\$app_uuid")
                this.remove("\$carrier")
            }
        }}", null)
        val body2 = response.body
        val body = String(body2)
        var responseContent = "code=[${response.code}]"
        m1.n {
            responseContent += ", msg=[${response.msg}], body=[${body}]"
            responseContent += ", uploadHost = [${useUploadHost}]"
        }
        // Success needs both a successful HTTP response and a parsed body whose type is 200. An
        // exception while parsing counts as failure, so the rows are kept for a later try.
        val isSuccess = try {
            if (response.isSuccess()) {
                ResponseHelper.parse(body).type == 200.toShort()
            } else false
        } catch (e: Exception) {
            LogUtil.logger.d(TAG, LogUtil.getStackTraceMsg(e))
            false
        }
        LogUtil.logger.i(TAG, "appId[$appId] balance data upload success:" + isSuccess + "    responseContent:" + responseContent, null)
        if (isSuccess) {
            balanceEventDao.removeBalance(eventCompleteness)
            balanceEventDao.removeBalance(costCompleteness)
            balanceEventDao.removeBalance(hashCompleteness)
            LogUtil.logger.i(TAG, "appId[$appId] balance upload&&clear success\t $bodyJson", null)
            // The time is written to the manager registered for this appId, which BalanceEventTask
            // compares against the max age to decide the next upload.
            NtpHelper.getTime { time, _ ->
                val balanceManager = ContextManager.getTrackApi(appId).trackBalanceManager
                balanceManager.let { it ->
                    it.lastUploadTime = time
                    SharePreferenceHelper.getSharePreference(it.appId).putLong(BALANCE_LAST_UPLOAD_TIME, it.lastUploadTime)
                }
            }
        }
    }

    companion object {
        private const val TAG = "TrackBalance"
    }

}
