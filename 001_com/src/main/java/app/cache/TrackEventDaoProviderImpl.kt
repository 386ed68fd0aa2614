/*
 * Implements the event DAO by forwarding each operation to a content provider at TrackEventUri.uri
 * through ContentResolver.call. Each method packs its arguments into a Bundle under fixed keys and
 * names a provider method. It then turns the reply Bundle into a count or an event list. Where a
 * method takes an entity class, the class itself is not sent; it is reduced to a net type and an
 * upload type. Any thrown error is caught and logged, and the method returns 0 or null instead of
 * propagating it.
 */
package app.cache

import android.content.Context
import android.os.Bundle
import app.track.util.getNetType
import app.track.util.getUploadType
import app.track.util.parseTrackEvent
import app.track.util.toJson
import com.google.common.math.e
import com.oplus.nearx.track.internal.utils.LogUtil.logger
import app.entity.TrackEventEntity
import track.provider.TrackEventUri

/**
 * @desc TrackEvent DAO
 */
class TrackEventDaoProviderImpl(private val context: Context, private val appId: Long) : TrackEventDao {

    companion object {
        private const val TAG = "TrackEventDaoProviderImpl"
    }

    /**
     * Insert Track data
     * @param data data list
     * @return If the insertion is successful, return the number of pieces of data. If the insertion fails, 0.
     */
    override fun insert(data: List<TrackEventEntity>): Int {
        // A null reply from the provider or any thrown error gives 0 here, where TrackEventDaoImpl
        // reports failure as -1.
        return try {
            val jsonList = ArrayList<String>()
            data.forEach {
                // Each entity reaches the provider only as the JSON text that toJson produces.
                jsonList.add(it.toJson().toString())
            }
            context.contentResolver.call(TrackEventUri.uri, "insertEvent",null, Bundle().apply {
                putLong("appId", appId)
                putStringArrayList("eventList", jsonList)
            })?.let { e.e(0, "count", it) } ?: 0
        } catch (error: Throwable) {
            logger.d(TAG, "insertEvent: error=$error", null)
            0
        }
    }

    /**
     * Update te cache state.
     */
    override fun updateCacheStatus(ids: List<Long>, eventCacheStatus: Int, dataType: Int, clazz: Class<out TrackEventEntity>): Int {
        return try {
            context.contentResolver.call(TrackEventUri.uri, "updateEventCacheStatus",null, Bundle().apply {
                // The ids go across as a primitive long array, alongside dataType and the two ints
                // derived from clazz.
                putLongArray("_id", ids.toLongArray())
                putInt("dataType", dataType)
                putInt("eventCacheStatus", eventCacheStatus)
                // getNetType and getUploadType reduce the entity class to two ints, which are sent
                // in its place.
                putInt("eventNetType", clazz.getNetType())
                putInt("uploadType", clazz.getUploadType())
            })?.let { e.e(0, "count", it) } ?: 0
        } catch (error: Throwable) {
            logger.d(TAG, "updateEventCacheStatus: error=$error", null)
            0
        }
    }

    /**
     * Count cached data.
     */
    override fun countEvents(dataType: Int, clazz: Class<out TrackEventEntity>): Int {
        return try {
            // Count sends the same appId, dataType, net type and upload type keys as queryEvent,
            // without paging or cache status.
            context.contentResolver.call(TrackEventUri.uri, "queryEventCount",null, Bundle().apply {
                putLong("appId", appId)
                putInt("dataType", dataType)
                putInt("eventNetType", clazz.getNetType())
                putInt("uploadType", clazz.getUploadType())
            })?.let { e.e(0, "count", it) } ?: 0
        } catch (error: Throwable) {
            logger.d(TAG, "queryEventCount: error=$error", null)
            0
        }
    }

    /**
     * Delete events from cache.
     */
    override fun removeEvents(data: List<TrackEventEntity>): Int {
        return try {
            val jsonList = ArrayList<String>()
            data.forEach {
                // Events to remove are sent as full JSON rather than as bare _id values like the
                // local DAO's removal builds.
                jsonList.add(it.toJson().toString())
            }
            context.contentResolver.call(TrackEventUri.uri, "removeEvent",null, Bundle().apply {
                putLong("appId", appId)
                putStringArrayList("eventList", jsonList)
            })?.let { e.e(0, "count", it) } ?: 0
        } catch (error: Throwable) {
            logger.d(TAG, "removeEvent: error=$error", null)
            0
        }
    }

    /**
     * Queries [limit] size of events of [eventCacheStatus] and type of[dataType] from db.
     */
    override fun queryEvents(startIndex: Long, limit: Int, dataType: Int, eventCacheStatus: Int, clazz: Class<out TrackEventEntity>): List<TrackEventEntity>? {
        // Returns null for a null reply, a missing or empty queryData, or any error. For example,
        // three entries with one unparsable give a two-item list, and all unparsable give an empty
        // list.
        return try {
            val bundle = context.contentResolver.call(TrackEventUri.uri, "queryEvent",null, Bundle().apply {
                putLong("appId", appId)
                putLong("startIndex", startIndex)
                putInt("limit", limit)
                putInt("dataType", dataType)
                putInt("eventNetType", clazz.getNetType())
                putInt("uploadType", clazz.getUploadType())
                putInt("eventCacheStatus", eventCacheStatus)
            }) ?: return null
            val queryData = e.i(bundle, "queryData")
            if (queryData != null && queryData.isNotEmpty()) {
                val resultList = ArrayList<TrackEventEntity>()
                queryData.forEach { json ->
                    val entity = (json as String).parseTrackEvent()
                    entity?.let {
                        resultList.add(it)
                    }
                }
                resultList
            } else {
                null
            }
        } catch (error: Throwable) {
            logger.d(TAG, "queryEvent: error=$error", null)
            null
        }
    }

    /**
     * Queries [limit] size of events of all types from db.
     */
    override fun queryAllEvents(startIndex: Long, limit: Int, eventCacheStatus: Int, clazz: Class<out TrackEventEntity>): List<TrackEventEntity>? {
        // -1 queries all data types
        return queryEvents(startIndex, limit, -1, eventCacheStatus, clazz)
    }

}
