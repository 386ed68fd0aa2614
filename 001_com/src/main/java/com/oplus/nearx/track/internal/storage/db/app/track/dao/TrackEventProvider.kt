/*
 * Exposes a track event store to other processes through ContentProvider.call: each request names
 * a method and carries an appId and its arguments in a Bundle. The matching helper resolves that
 * app's TrackApi through ContextManager and forwards the request to its event DAO or its event
 * core. Events cross the process boundary as JSON strings, parsed by TrackEventUtil on the way in
 * and serialized by it on the way out. Counts come back under the "count" key, and the standard
 * ContentProvider entry points do nothing.
 */
package com.oplus.nearx.track.internal.storage.db.app.track.dao

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

import com.oplus.nearx.track.TrackApi
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.record.TrackBean
import com.oplus.nearx.track.internal.storage.BaseStorageProvider
import com.oplus.nearx.track.internal.utils.LogUtil

import app.track.util.TrackEventUtil
import trackentity.TrackEventEntity

import org.json.JSONObject

class TrackEventProvider : BaseStorageProvider() {
    /**
     * The standard CRUD entry points are inert: delete and update report zero rows, and getType,
     * insert and query return null, so callers must go through call.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    /**
     * A missing Bundle, an appId of zero or an unknown method name yields null. runCatching also
     * turns any exception thrown by a helper into a null result. The three flush-type methods
     * always return null, even when they succeed.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (extras == null) {
            return null
        }
        val appId = extras.getLongSafely("appId")
        if (appId == 0L) {
            return null
        }
        return runCatching {
            when (method) {
                "flushWithTrackBean" -> {
                    flushWithTrackBean(appId, extras)
                    null
                }
                "flush" -> {
                    flush(appId)
                    null
                }
                "updateEventCacheStatus" -> {
                    updateEventCacheStatus(appId, extras)
                }
                "insertEvent" -> {
                    insertEvent(appId, extras)
                }
                "queryEvent" -> {
                    queryEvent(appId, extras)
                }
                "removeEvent" -> {
                    removeEvent(appId, extras)
                }
                "queryEventCount" -> {
                    queryEventCount(appId, extras)
                }
                "flushCheck" -> {
                    flushCheck(appId, extras)
                    null
                }
                else -> {
                    null
                }
            }
        }.getOrNull()
    }

    companion object {
        /**
         * Parses each JSON string in "eventList" into an entity and silently drops strings that
         * TrackEventUtil cannot parse, then returns the DAO's removal count. The elvis return
         * fires only when the list itself is absent, because forEach otherwise yields Unit, so an
         * empty list still reaches the DAO.
         */
        private fun removeEvent(appId: Long, extras: Bundle): Bundle? {
            val eventStringList = extras.getStringArrayListSafely("eventList")
            val eventList = mutableListOf<TrackEventEntity>()
            eventStringList?.forEach { jsonStr ->
                TrackEventUtil.parseTrackEvent(jsonStr)?.let {
                    eventList.add(it)
                }
            } ?: return null
            return Bundle().apply {
                putInt(
                    "count",
                    ContextManager.getTrackApi(appId).eventManager().eventDao.removeEvents(eventList)
                )
            }
        }

        /**
         * Counts the stored events of one dataType, using the entity class that TrackEventUtil
         * picks from eventNetType and uploadType.
         */
        private fun queryEventCount(appId: Long, extras: Bundle): Bundle {
            val netType = extras.getIntSafely("eventNetType")
            val uploadType = extras.getIntSafely("uploadType")
            val dataType = extras.getIntSafely("dataType")
            return Bundle().apply {
                putInt(
                    "count",
                    ContextManager.getTrackApi(appId).eventManager().eventDao.countEvents<TrackEventEntity>(
                        dataType,
                        TrackEventUtil.getEventClass(netType = netType, uploadType = uploadType)
                    )
                )
            }
        }

        /**
         * Reads one page of events that starts at startIndex and holds at most limit rows,
         * filtered by cache status and taken from the entity class chosen by net type and upload
         * type. Each result is serialized back to a JSON string and returned under "queryData".
         */
        private fun queryEvent(appId: Long, extras: Bundle): Bundle? {
            val eventDao = ContextManager.getTrackApi(appId).eventManager().eventDao
            val startIndex = extras.getLongSafely("startIndex")
            val limit = extras.getIntSafely("limit")
            val uploadType = extras.getIntSafely("uploadType")
            val netType = extras.getIntSafely("eventNetType")
            val dataType = extras.getIntSafely("dataType")
            val eventCacheStatus = extras.getIntSafely("eventCacheStatus")
            // dataType -1 queries events of every data type
            val eventList = (if (dataType == -1){
                eventDao.queryAllEvents<TrackEventEntity>(
                    startId = startIndex,
                    limit = limit,
                    eventCacheStatus = eventCacheStatus,
                    clazz = TrackEventUtil.getEventClass(netType = netType, uploadType = uploadType)
                )
            } else {
                eventDao.queryEvents<TrackEventEntity>(
                    startId = startIndex,
                    limit = limit,
                    dataType = dataType,
                    eventCacheStatus = eventCacheStatus,
                    clazz = TrackEventUtil.getEventClass(netType = netType, uploadType = uploadType)
                )
            }) ?: return null
            // This point is reached only when the DAO returned a list; a null result has already
            // made the method return null instead of an empty list.
            val eventStringList = ArrayList<String>()
            eventList.forEach {
                eventStringList.add(TrackEventUtil.toJson(it).toString())
            }
            return Bundle().apply {
                putStringArrayList("queryData", eventStringList)
            }
        }

        /**
         * Parses the input the same way as removeEvent: unparseable strings are dropped and an
         * absent "eventList" returns null. The value stored under "count" is whatever the DAO's
         * insert reports for the entities that remain.
         */
        private fun insertEvent(appId: Long, extras: Bundle): Bundle? {
            val eventStringList = extras.getStringArrayListSafely("eventList")
            val eventList = mutableListOf<TrackEventEntity>()
            eventStringList?.forEach { jsonStr ->
                TrackEventUtil.parseTrackEvent(jsonStr)?.let {
                    eventList.add(it)
                }
            } ?: return null

            return Bundle().apply {
                putInt(
                    "count",
                    ContextManager.getTrackApi(appId).eventManager().eventDao.insert(
                        eventList = eventList
                    )
                )
            }
        }

        /**
         * Sets eventCacheStatus on the rows whose ids arrive in "idList", limited to one dataType
         * and to the entity class chosen by net type and upload type.
         */
        private fun updateEventCacheStatus(appId: Long, extras: Bundle): Bundle {
            val dataType = extras.getIntSafely("dataType")
            val eventDao = ContextManager.getTrackApi(appId).eventManager().eventDao
            val ids = extras.getLongArraySafely(
                "idList"
            )?.toList()
            // Without an id array the DAO is not called and the reply still carries count 0, the
            // same reply as when no rows match.
            val count = if (ids != null) {
                eventDao.updateCacheStatus<TrackEventEntity>(
                    ids = ids,
                    cacheStatus = extras.getIntSafely("eventCacheStatus"),
                    dataType = dataType,
                    clazz = TrackEventUtil.getEventClass(
                        netType = extras.getIntSafely("eventNetType"),
                        uploadType = extras.getIntSafely("uploadType")
                    )
                )
            } else {
                0
            }
            return Bundle().apply {
                putInt("count", count)
            }
        }

        /**
         * Rebuilds a TrackBean from the JSON in "trackBean" and hands it to the event core of that
         * appId. The first seven fields are read under keys that TrackBean.getJsonKey derives from
         * the property names, and the last four under literal snake_case keys. Absent values fall
         * back to the org.json opt defaults, an empty string or 0. Malformed JSON leaves trackBean
         * null, and then nothing is flushed.
         */
        private fun flushWithTrackBean(appId: Long, extras: Bundle) {
            val jsonString = extras.getStringSafely("trackBean") ?: return
            val trackBean = runCatching {
                val jsonObj = JSONObject(jsonString)
                TrackBean(
                    jsonObj.optString(TrackBean.getJsonKey(TrackBean::event_group.name)),
                    jsonObj.optString(TrackBean.getJsonKey(TrackBean::event_id.name)),
                    jsonObj.optLong(TrackBean.getJsonKey(TrackBean::event_time.name)),
                    jsonObj.optJSONObject(TrackBean.getJsonKey(TrackBean::event_info.name)).toString(),
                    jsonObj.optInt(TrackBean.getJsonKey(TrackBean::event_time_type.name)),
                    session_id = jsonObj.optString(TrackBean.getJsonKey(TrackBean::session_id.name)),
                    sequence_id = jsonObj.optString(TrackBean.getJsonKey(TrackBean::sequence_id.name)),
                    head_switch = jsonObj.optLong("head_switch"),
                    track_type = jsonObj.optInt("track_type"),
                    upload_type = jsonObj.optInt("upload_type"),
                    data_type = jsonObj.optInt("data_type")
                )
            }.getOrNull()
            trackBean?.let {
                ContextManager.getTrackApi(appId).eventCore().flushWithTrackBean(it)
            }
        }

        /**
         * Starts an upload only when the app's TrackApi is initialized and its remote app config
         * has enableFlush set. Otherwise it only logs, and an uninitialized TrackApi returns
         * without logging anything.
         */
        private fun flush(appId: Long) {
            val trackApi = ContextManager.getTrackApi(appId)
            if (trackApi.isInitialized()) {
                val remoteConfigManager = trackApi.remoteConfigManager
                LogUtil.logger.d(
                    "RemoteConfigManager",
                    "appId=[${remoteConfigManager.appId}] getEnableFlush: " +
                        "${remoteConfigManager.configStore.appConfig.enableFlush}",
                    null
                )
                val enableFlush = remoteConfigManager.configStore.appConfig.enableFlush
                if (enableFlush) {
                    LogUtil.logger.i(TrackApi.TAG, "appId=[${trackApi.appId}] 主动调用flush api 触发上报")
                    trackApi.eventCore().flush()
                } else {
                    LogUtil.logger.i(TrackApi.TAG, "appId=[${trackApi.appId}] flush switch is off")
                }
            }
        }

        /**
         * Asks the event core to run its timed flush check, passing "num" as the size threshold.
         * UploadType.TIMING and DataType.BIZ are supplied as the fallback values for those keys.
         */
        private fun flushCheck(appId: Long, extras: Bundle) {
            val maxSize = extras.getIntSafely("num")
            val uploadType = extras.getIntSafely(
                "uploadType",
                UploadType.TIMING.value()
            )
            val dataType = extras.getIntSafely(
                "dataType",
                DataType.BIZ.value()
            )

            ContextManager.getTrackApi(appId).eventCore().flushCheckTiming(
                maxSize,
                uploadType = uploadType,
                dataType = dataType
            )
        }
    }

}
