/*
 * Exposes one app's balance DAO to other callers through the content provider call method, keyed
 * by a method name and an appId inside the bundle. Query methods turn each row into a JSON string
 * and return the strings in a Bundle. Write and cleanup methods pass bundle values on to the DAO
 * and return null. The standard insert, query, update, delete and getType methods do nothing and
 * return null or 0, so call is the only working entry point.
 */
package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.garberex.appcompat.animation.g
import com.google.common.math.e
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.storage.BaseStorageProvider
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import org.json.JSONObject

internal class BalanceEventProvider : BaseStorageProvider() {

    companion object {
        @JvmStatic
        fun queryBalanceCompleteness(appId: Long): Bundle? {
            return ContextManager.instance.getTrackApi(appId).getDbManager().getBalanceEventDao().queryCompleteness()?.run {
                val resultList = mutableListOf<String>()
                forEach {
                    JSONObject().apply {
                        put("_id", it._id)
                        put("eventTime", it.eventTime)
                        put("createNum", it.createNum)
                        put("uploadNum", it.uploadNum)
                        put("sequenceId", it.sequenceId)
                    }.also {
                        resultList.add(it.toString())
                    }
                }
                Bundle().apply {
                    putStringArrayList("queryBalanceCompletenessData", ArrayList(resultList))
                }
            }
        }

        @JvmStatic
        fun queryBalanceHashCompleteness(appId: Long): Bundle? {
            return ContextManager.instance.getTrackApi(appId).getDbManager().getBalanceEventDao().queryHashCompleteness()?.run {
                val resultList = mutableListOf<String>()
                forEach {
                    JSONObject().apply {
                        put("_id", it._id)
                        put("eventTime", it.eventTime)
                        put("createNum", it.createNum)
                        put("uploadNum", it.uploadNum)
                        put("sequenceId", it.sequenceId)
                    }.also {
                        resultList.add(it.toString())
                    }
                }
                Bundle().apply {
                    putStringArrayList("queryBalanceHashCompletenessData", ArrayList(resultList))
                }
            }
        }

        @JvmStatic
        fun queryBalanceRealtimeCompleteness(appId: Long): Bundle? {
            return ContextManager.instance.getTrackApi(appId).getDbManager().getBalanceEventDao().queryRealtimeCompleteness()?.run {
                val resultList = mutableListOf<String>()
                forEach {
                    JSONObject().apply {
                        put("_id", it._id)
                        put("eventTime", it.eventTime)
                        put("createNum", it.createNum)
                        put("uploadNum", it.uploadNum)
                        put("sequenceId", it.sequenceId)
                    }.also {
                        resultList.add(it.toString())
                    }
                }
                Bundle().apply {
                    putStringArrayList("queryBalanceRCompletenessData", ArrayList(resultList))
                }
            }
        }

        @JvmStatic
        fun removeBalanceFromBundle(appId: Long, bundle: Bundle) {
            // If e.i gives null for the balanceList key, nothing is removed. Entries for which g.g
            // gives null are dropped, and the rest go to the DAO in one list.
            e.i(bundle, "balanceList")?.let { list ->
                val eventList = ArrayList<BalanceCompleteness>()
                list.forEach {
                    g.g(it)?.let { event ->
                        eventList.add(event)
                    }
                }
                ContextManager.instance.getTrackApi(appId).getDbManager().getBalanceEventDao().removeBalance(eventList)
            }
        }
    }

    override fun call(method: String, arg: String?, bundle: Bundle?): Bundle? {
        // Without a bundle there is no appId to read, so the call ends at once.
        if (bundle == null) {
            return null
        }
        val appId = e.g(bundle, "appId")
        // An appId of 0 is refused before any track API or DAO is looked up.
        if (appId == 0L) {
            return null
        }
        var resultBundle: Bundle? = null
        try {
            // Only the three query methods produce a Bundle. Every other name, known or not,
            // yields null, so a caller cannot tell a write from an unknown method by the reply.
            resultBundle = when (method) {
                "queryBalanceCompleteness" -> {
                    queryBalanceCompleteness(appId)
                }
                "queryBalanceHashCompleteness" -> {
                    queryBalanceHashCompleteness(appId)
                }
                "queryBalanceRCompleteness" -> {
                    queryBalanceRealtimeCompleteness(appId)
                }
                "insertBalanceCreateCount" -> {
                    val eventTime = e.g(bundle, "eventTime")
                    val createNum = e.g(bundle, "num")
                    // The upload type comes from e.e, called with 0, the key and the bundle.
                    val uploadType = e.e(0, "uploadType", bundle)
                    ContextManager.instance.getTrackApi(appId).getDbManager().getBalanceEventDao().insertCreateCount(uploadType, eventTime, createNum)
                    null
                }
                "insertBalanceUploadCount" -> {
                    val eventTime = e.g(bundle, "eventTime")
                    // The value under num is named createNum here, but it is passed to
                    // insertUploadCount as the upload count.
                    val createNum = e.g(bundle, "num")
                    val uploadType = e.e(0, "uploadType", bundle)
                    ContextManager.instance.getTrackApi(appId).getDbManager().getBalanceEventDao().insertUploadCount(uploadType, eventTime, createNum)
                    null
                }
                "removeBalance" -> {
                    removeBalanceFromBundle(appId, bundle)
                    null
                }
                "cleanOverdueBalance" -> {
                    // The reply is null; no result of the cleanup comes back to the caller.
                    ContextManager.instance.getTrackApi(appId).getDbManager().getBalanceEventDao().cleanOverdueBalance()
                    null
                }
                else -> null
            }
        } catch (ex: Throwable) {
            // a failed call answers with null
        }
        // Any Throwable leaves resultBundle null, so a failure looks the same as a method that
        // returns nothing.
        return resultBundle
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun getType(uri: Uri): String? = null
}
