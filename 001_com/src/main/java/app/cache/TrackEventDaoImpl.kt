package app.cache

import android.content.ContentValues
import android.os.SystemClock
import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.content.ContextManager
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashAllNet
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventHashWifi
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventRealTime
import com.oplus.nearx.track.internal.storage.db.app.track.entity.TrackEventWifi
import com.oplus.nearx.track.internal.utils.LogUtil.logger
import app.unit.UnitDescriptor
import app.entity.TrackEventEntity
import java.io.File

/**
 * @desc TrackEvent DAO
 */
class TrackEventDaoImpl(private val appId: Long, private val database: TapDatabase, private val databaseFile: File) :
    TrackEventDao {

    /**
     * Serializes every database call of this instance. removeEvents is reentered while insert
     * already holds this lock, which works because JVM monitors are reentrant.
     */
    private val lock = Any()

    companion object {
        private const val TAG = "Track.TrackEventDaoImpl"
    }

    /**
     * Insert Track data
     * @param data data list
     * @return If the insertion is successful, return the number of pieces of data. If the insertion fails, -1
     */
    override fun insert(data: List<TrackEventEntity>): Int {
        logger.i(TAG, "insert ITrackEventList:${data.size}")
        // An empty list returns -1, the same value as a failed insert, and skips the space check.
        if (data.isEmpty()) return -1
        var result = -1
        synchronized(lock) {
            // When the file is full, the insert runs only if at least one event was deleted first;
            // otherwise result stays -1 and the batch is dropped.
            if (isDatabaseFull()) {
                logger.i(TAG, "There is not enough space left on the device to store events, so will delete 100 oldest events")
                // data[0] is used inside for the table order; the empty check above guarantees it
                // exists.
                val deleteTotal = deleteOldestEvents(data)
                if (deleteTotal > 0) {
                    result = insertTrackMetaBeans(data)
                }
            } else {
                result = insertTrackMetaBeans(data)
            }
        }
        return result
    }

    override fun updateCacheStatus(ids: List<Long>, eventCacheStatus: Int, dataType: Int, clazz: Class<out TrackEventEntity>): Int {
        synchronized(lock) {
            try {
                val sb = StringBuilder()
                for (id in ids) {
                    sb.append(id)
                    sb.append(",")
                }
                // Cuts the trailing comma: ids 3 and 7 build "3,7," and the clause becomes "_id in
                // (3,7)". An empty ids list makes substring throw, and the catch leaves the table
                // unchanged.
                val tempIds = sb.substring(0, sb.length - 1)
                val values = ContentValues()
                values.put("event_cache_status", eventCacheStatus)
                val whereClause = "_id in (" + tempIds + ")"
                return database.update(values, whereClause, clazz)
            } catch (ignored: Throwable) {
            }
        }
        return 0
    }

    override fun countEvents(dataType: Int, clazz: Class<out TrackEventEntity>): Int {
        synchronized(lock) {
            val whereClause = "data_type=$dataType"
            return database.count(clazz, whereClause)
        }
    }

    override fun removeEvents(data: List<TrackEventEntity>): Int {
        if (data.isEmpty()) {
            logger.d("TrackRecord", "appId=[$appId], delete event data is null or empty.", null)
            return 0
        }
        synchronized(lock) {
            try {
                val sb = StringBuilder()
                for (trackEventData in data) {
                    sb.append(trackEventData._id)
                    sb.append(",")
                }
                val tempIds = sb.substring(0, sb.length - 1)
                val whereClause = "_id in ($tempIds)"
                // Deletes only from the table of the first event's class, so every event in the
                // list must share one entity class. The return is data.size, not a row count from
                // the database.
                database.delete(data[0].javaClass, whereClause)
                return data.size
            } catch (e: Throwable) {
            }
        }
        return 0
    }

    /**
     * query ITrackEventEntity
     * @param startIndex query start id
     * @param limit query data count
     * @param dataType data type, -1 for all types
     * @param eventCacheStatus data cache status
     * @param clazz entity class of the cache table
     */
    override fun queryEvents(
        startIndex: Long,
        limit: Int,
        dataType: Int,
        eventCacheStatus: Int,
        clazz: Class<out TrackEventEntity>
    ): List<TrackEventEntity>? {
        logger.d(
            TAG, "appId[$appId]  queryTrackMetaBeanList start, clazz=${clazz.simpleName}, " +
                "eventCacheStatus:${eventCacheStatus} , dataType:${dataType}", null
        )
        synchronized(lock) {
            val whereClause = StringBuilder()
            // Inclusive start: rows come back in ascending _id order from startIndex, at most
            // limit of them.
            whereClause.append("_id >= " + startIndex)
            whereClause.append(" AND ").append("event_cache_status=$eventCacheStatus")
            if (dataType != -1) {
                whereClause.append(" AND ").append("data_type=$dataType")
            }
            val unitDescriptor = UnitDescriptor(selection = whereClause.toString(), orderBy = "_id ASC", limit = limit.toString())
            return database.query(unitDescriptor, clazz)
        }
    }

    override fun queryAllEvents(
        startIndex: Long,
        limit: Int,
        eventCacheStatus: Int,
        clazz: Class<out TrackEventEntity>
    ): List<TrackEventEntity>? {
        // -1 queries all data types
        return queryEvents(startIndex, limit, -1, eventCacheStatus, clazz)
    }

    /**
     * Determine whether the database is full.
     *
     * @return If the database is full, return true, otherwise return false
     */
    private fun isDatabaseFull(): Boolean {
        var isFull = false
        if (databaseFile.exists()) {
            logger.d(TAG, "database size is:" + databaseFile.length() / 1048576f + "M", null)
            // Both sides are compared in bytes; the division above only formats the log, so
            // 5242880 bytes shows as 5.0M.
            isFull = databaseFile.length() >= ContextManager.getTrackApi(appId).maxCacheSize
        }
        return isFull
    }

    /**
     * Deletes events of the specified type that meet the condition.
     * @param deleteNumber maximum number of events to delete
     * @param whereClause condition the deleted events match
     * @return the total number of data that was deleted
     */
    private fun deleteByCondition(deleteNumber: Int, whereClause: String, clazz: Class<out TrackEventEntity>): Int {
        try {
            val list = database.query(
                UnitDescriptor(selection = whereClause, orderBy = "event_time ASC", limit = deleteNumber.toString()),
                clazz
            )
            // Picks the oldest rows by event_time, then deletes them by _id through removeEvents.
            return if (list != null) removeEvents(list) else 0
        } catch (e: Throwable) {
        }
        return 0
    }

    /**
     * Delete the first 100 pieces of data in the database
     * @return the total number of data that was deleted
     */
    private fun deleteOldestEvents(data: List<TrackEventEntity>): Int {
        // Order in which other tables are visited once the current batch's own table has been
        // tried.
        val eventClasses = listOf(
            TrackEventHashWifi::class.java,
            TrackEventHashAllNet::class.java,
            TrackEventWifi::class.java,
            TrackEventAllNet::class.java,
            TrackEventRealTime::class.java
        )
        var deleteTotal = 0
        // clear TECH data
        // 1. delete 100 oldest TECH data from current data
        var startTime = SystemClock.elapsedRealtime()
        var whereClause = "data_type = ${DataType.TECH.value()}"
        // The current batch's table is tried first.
        deleteTotal += deleteByCondition(100, whereClause, data[0].javaClass)
        for (i in 0 until eventClasses.size) {
            // The 100 budget is shared across tables: if 60 are deleted first, the next table is
            // asked for 40.
            if (deleteTotal >= 100) break
            if (eventClasses[i] != data[0].javaClass) {
                deleteTotal += deleteByCondition(100 - deleteTotal, whereClause, eventClasses[i])
            }
        }
        logger.d("TrackRecord", "appId=[$appId], deleted [$deleteTotal] TECH oldest events. 耗时:${SystemClock.elapsedRealtime() - startTime} ms", null)
        // 2. if still not enough, delete BIZ until enough
        if (deleteTotal < 100) {
            startTime = SystemClock.elapsedRealtime()
            whereClause = "data_type = ${DataType.BIZ.value()}"
            deleteTotal += deleteByCondition(100 - deleteTotal, whereClause, data[0].javaClass)
            for (i in 0 until eventClasses.size) {
                if (deleteTotal >= 100) break
                if (eventClasses[i] != data[0].javaClass) {
                    deleteTotal += deleteByCondition(100 - deleteTotal, whereClause, eventClasses[i])
                }
            }
            logger.d("TrackRecord", "appId=[$appId], deleted [$deleteTotal] BIZ oldest events. 耗时:${SystemClock.elapsedRealtime() - startTime} ms", null)
        }
        return deleteTotal
    }

    /**
     * By grouping event data by table
     * @param trackEvents events to group by their entity class
     */
    private fun groupByClass(trackEvents: List<TrackEventEntity>): LinkedHashMap<Class<*>, MutableList<TrackEventEntity>> {
        // LinkedHashMap keeps classes in first-seen order, so tables are written in the order
        // their events first appear.
        val map = LinkedHashMap<Class<*>, MutableList<TrackEventEntity>>()
        for (trackEvent in trackEvents) {
            val clazz = trackEvent.javaClass

            if (map.containsKey(clazz)) {
                map[clazz]!!.add(trackEvent)
            } else {
                val list = ArrayList<TrackEventEntity>()
                list.add(trackEvent)
                map[clazz] = list
            }
        }
        return map
    }

    /**
     * zip the data with the same table name and write it to the database
     * @param list events to insert
     * @return insert success number
     */
    private fun insertTrackMetaBeans(list: List<TrackEventEntity>): Int {
        try {
            var rowIds: Array<Long>? = null
            var failed = false
            val classTMap: Map<Class<*>, List<TrackEventEntity?>> = groupByClass(list)
            for (records in classTMap.values) {
                // One insert call per table; rows that conflict on an existing key are skipped
                // instead of failing.
                rowIds = database.insert(records, ITapDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT)  //ignore if same id
                logger.d("Track.TrackEventDaoImpl", "appId[$appId] insertTrackMetaBean array=${rowIds?.get(0)}", null)
                if (rowIds == null || rowIds[0] == -1L) {
                    failed = true
                }
            }
            // Every table's batch is checked, by its first row id; -1 there means that row
            // was not written.
            return if (rowIds != null && !failed) {
                list.size
            } else {
                -1
            }
        } catch (e: Throwable) {
            // Any exception yields -1, which insert passes on unchanged.
            return -1
        }
    }

}
