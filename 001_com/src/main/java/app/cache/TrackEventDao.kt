package app.cache

import app.entity.TrackEventEntity

/**
 * The two implementations differ on failure: the database one returns -1 from insert, the provider
 * one returns 0. queryAllEvents is queryEvents with dataType -1.
 */
interface TrackEventDao {

    /**
     * insert Track data.
     * @param data insert data list
     * @return insert data success count
     */
    fun insert(data: List<TrackEventEntity>): Int

    /**
     * Update te cache state.
     * @param ids cached id list
     * @param eventCacheStatus cache status
     * @param dataType data type
     * @param clazz entity class of the cache table
     * @return update data count
     */
    fun updateCacheStatus(ids: List<Long>, eventCacheStatus: Int, dataType: Int, clazz: Class<out TrackEventEntity>): Int

    /**
     * Count cached data.
     * @param dataType data type
     * @param clazz entity class of the cache table
     * @return cache data size.
     */
    fun countEvents(dataType: Int, clazz: Class<out TrackEventEntity>): Int

    /**
     * Delete events from cache.
     * @param data  a list of events which want to be deleted.
     * @return number of deleted events.
     */
    fun removeEvents(data: List<TrackEventEntity>): Int

    /**
     * Queries [limit] size of events of [eventCacheStatus] and type of[dataType] from db.
     *
     * @param startIndex the query start id.
     * @param limit the number of events you want to fetch.
     * @param dataType the events type to be queried, -1 for all types.
     * @param eventCacheStatus the eventCacheStatus for the event
     * @param clazz entity class of the cache table
     */
    fun queryEvents(startIndex: Long, limit: Int, dataType: Int, eventCacheStatus: Int, clazz: Class<out TrackEventEntity>): List<TrackEventEntity>?

    /**
     * Queries [limit] size of events of all types from db.
     * @param startIndex: query start id
     * @param limit: the maximum number of events to query
     * @param eventCacheStatus: cache status of the events
     * @param clazz: entity class of the cache table
     * @return [List ][TrackEventEntity] the Instance of [TrackEventEntity] or null if no data exist.
     */
    fun queryAllEvents(startIndex: Long, limit: Int, eventCacheStatus: Int, clazz: Class<out TrackEventEntity>): List<TrackEventEntity>?

}
