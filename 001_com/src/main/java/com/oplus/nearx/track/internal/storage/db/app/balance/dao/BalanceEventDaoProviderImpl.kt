/*
 * Forwards every balance-table operation for one app id to a content provider through
 * ContentResolver.call on BalanceEventUri.uri, passing a method-name string and a Bundle that
 * always carries "appId" plus that operation's arguments. The write operations (record removal,
 * create and upload counts, overdue cleanup) return nothing. The three queries read a list from
 * the returned Bundle under a per-query key, pass each element through a helper, and return the
 * non-null results. No state beyond context and appId is held, so the methods need no call order.
 * Each method catches any Throwable and logs it at debug level, and the queries then return null.
 */
package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import android.content.Context
import android.os.Bundle
import com.garberex.appcompat.animation.g
import com.google.common.math.e
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.internal.utils.LogUtil.logger
import org.json.JSONObject
import track.provider.BalanceEventUri
import app.record.EventRecord

/**
 * Balance DAO that forwards every operation to the track content provider.
 */
internal class BalanceEventDaoProviderImpl(private val context: Context, private val appId: Long) :
    BalanceEventDao {

    companion object {
        private const val TAG = "Track.BalanceEventDaoProviderImpl"
    }

    /**
     * 移除BalanceEvent
     */
    override fun removeBalance(balanceEventBeanList: List<EventRecord>?) {
        val appId = appId
        // A null or empty list makes no provider call and logs nothing.
        if (!balanceEventBeanList.isNullOrEmpty()) {
            try {
                val list = ArrayList<String>()
                for (data in balanceEventBeanList) {
                    // Each record becomes one JSON object string with five fields. The provider
                    // receives these strings in list order as the "balanceList" string array.
                    val json = JSONObject()
                    json.put("_id", data._id)
                    json.put("eventTime", data.eventTime)
                    json.put("createNum", data.createNum)
                    json.put("uploadNum", data.uploadNum)
                    json.put("sequenceId", data.sequenceId)
                    list.add(json.toString())
                }
                context.contentResolver.call(
                    BalanceEventUri.uri,
                    "removeBalance",
                    null,
                    Bundle().apply {
                        putLong("appId", appId)
                        putStringArrayList("balanceList", list)
                    }
                )
            } catch (throwable: Throwable) {
                logger.d(
                    TAG,
                    "appId=[$appId] removeBalance: error=$throwable"
                )
            }
        }
    }

    /**
     * 插入 BalanceUploadCompleteness
     */
    override fun insertUploadCount(uploadType: Int, eventTime: Long, uploadNum: Long) {
        val appId = appId
        try {
            context.contentResolver.call(
                BalanceEventUri.uri,
                "insertBalanceUploadCount",
                null,
                Bundle().apply {
                    putLong("appId", appId)
                    putLong("eventTime", eventTime)
                    // The count travels under the generic key "num", the same key
                    // insertCreateCount uses. The provider can tell the two apart only by the
                    // method name string.
                    putLong("num", uploadNum)
                    putInt("uploadType", uploadType)
                }
            )
        } catch (throwable: Throwable) {
            logger.d(
                TAG,
                "appId=[$appId] insertBalanceUploadCount: error=$throwable"
            )
        }
    }

    /**
     * 插入 BalanceCreateCompleteness
     */
    override fun insertCreateCount(uploadType: Int, eventTime: Long, createNum: Long) {

        val appId = appId
        try {
            context.contentResolver.call(
                BalanceEventUri.uri,
                "insertBalanceCreateCount",
                null,
                Bundle().apply {
                    putLong("appId", appId)
                    putLong("eventTime", eventTime)
                    // This uses the same Bundle layout as insertUploadCount, so the method name
                    // "insertBalanceCreateCount" is the only thing that marks this as a create
                    // count.
                    putLong("num", createNum)
                    putInt("uploadType", uploadType)
                }
            )
        } catch (throwable: Throwable) {
            logger.d(
                TAG,
                "appId=[$appId] insertBalanceCreateCount: error=$throwable",
                null
            )
        }
    }

    /**
     * 查询 BalanceRealtimeCompleteness
     */
    override fun queryRealtimeCompleteness(): List<BalanceRealtimeCompleteness>? {
        val appId = appId
        try {
            context.contentResolver.call(
                BalanceEventUri.uri,
                "queryBalanceRCompleteness",
                null,
                Bundle().apply { putLong("appId", appId) }
            )?.run {
                // If the provider returns a null Bundle, the run block is skipped and control
                // falls through to return null.
                val list = e.i(
                    this,
                    "queryBalanceRCompletenessData"
                )
                // A missing or empty list also ends in null, not an empty list. Callers therefore
                // see null both for no rows and for an error.
                if (!list.isNullOrEmpty()) {
                    val resultList = mutableListOf<BalanceRealtimeCompleteness>()
                    // Every element is cast to String, and a non-String element throws into the
                    // catch below, so the whole query returns null. Elements the helper maps to
                    // null are skipped, which means the result can be shorter than the provider's
                    // list.
                    list.forEach {
                        g.h(it as String)?.let { bean ->
                            resultList.add(bean)
                        }
                    }
                    return resultList
                }
            }
        } catch (throwable: Throwable) {
            logger.d(
                TAG,
                "appId=[$appId] queryBalanceRCompleteness: error=$throwable"
            )
        }
        return null

    }

    /**
     * 查询 BalanceCompleteness
     */
    override fun queryCompleteness(): List<BalanceCompleteness>? {
        val appId = appId
        try {
            context.contentResolver.call(
                BalanceEventUri.uri,
                "queryBalanceCompleteness",
                null,
                Bundle().apply { putLong("appId", appId) }
            )?.run {
                // The key holding the result list differs per query:
                // "queryBalanceCompletenessData" is used here.
                val list = e.i(
                    this,
                    "queryBalanceCompletenessData"
                )
                if (!list.isNullOrEmpty()) {
                    val resultList = mutableListOf<BalanceCompleteness>()
                    list.forEach {
                        // The same filtering rules apply as in queryRealtimeCompleteness, but with
                        // the helper for BalanceCompleteness.
                        g.g(it as String)?.let { bean ->
                            resultList.add(bean)
                        }
                    }
                    return resultList
                }
            }
        } catch (throwable: Throwable) {
            logger.d(
                TAG,
                "appId=[$appId] queryBalanceCompleteness: error=$throwable"
            )
        }
        return null
    }


    /**
     * 查询hash的 BalanceCompleteness
     */
    override fun queryHashCompleteness(): List<BalanceHashCompleteness>? {
        val appId = appId
        try {
            context.contentResolver.call(
                BalanceEventUri.uri,
                "queryBalanceHashCompleteness",
                null,
                Bundle().apply { putLong("appId", appId) }
            )?.run {
                // The hash query reads its list under "queryBalanceHashCompletenessData".
                val list = e.i(
                    this,
                    "queryBalanceHashCompletenessData"
                )
                if (!list.isNullOrEmpty()) {
                    val resultList = mutableListOf<BalanceHashCompleteness>()
                    list.forEach {
                        g.f(it as String)?.let { bean ->
                            resultList.add(bean)
                        }
                    }
                    return resultList
                }
            }
        } catch (throwable: Throwable) {
            logger.d(
                TAG,
                "appId=[$appId] queryBalanceHashCompleteness: error=$throwable"
            )
        }
        return null
    }

    /**
     * 清理过期Balance
     */
    override fun cleanOverdueBalance() {
        val appId = appId
        try {
            // The provider alone decides what counts as overdue, since only appId is sent.
            context.contentResolver.call(
                BalanceEventUri.uri,
                "cleanOverdueBalance",
                null,
                Bundle().apply { putLong("appId", appId) }
            )
        } catch (throwable: Throwable) {
            logger.d(
                TAG,
                "appId=[$appId] cleanOverdueBalance: error=$throwable"
            )
        }
    }
}
