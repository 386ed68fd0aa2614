/*
 * Adds a batch of created-event counts to the completeness table for one upload type and one event
 * time. BalanceEventDaoImpl.insertCreateCount hands it to database.c, and its work happens in a,
 * using the db handle it receives. It looks for the row for eventTime whose sequence_id is still
 * 0. If none comes back it inserts a new row; otherwise it raises create_num on the row it found.
 * Errors are caught and logged, so the caller never sees a failure.
 */
package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.c_2
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.internal.utils.LogUtil
import app.unit.UnitDescriptor

/**
 * daoImpl is read only for its appId in log lines; uploadType chooses the entity class and table
 * name used below.
 */
internal class BalanceCountUpdater constructor(
    private val daoImpl: BalanceEventDaoImpl,
    private val eventTime: Long,
    private val uploadType: Int,
    private val createNum: Long
) : c_2 {

    override fun a(db: TapDatabase.c_2) {
        try {
            val _sequenceId = "sequence_id"
            // Only rows that still carry sequence_id 0 match. The query classes in
            // BalanceEventDaoImpl give such rows a random UUID, so once a query has run, the next
            // call for the same eventTime finds nothing here and inserts a fresh row.
            val select = "event_time=$eventTime AND $_sequenceId=0"
            val result = db.c(
                UnitDescriptor(select = select),
                when (uploadType) {
                    UploadType.REALTIME.value() -> BalanceRealtimeCompleteness::class.java
                    UploadType.HASH.value() -> BalanceHashCompleteness::class.java
                    else -> BalanceCompleteness::class.java
                }
            )
            // A null result is handled the same as an empty one, so both lead to an insert.
            if (result.isNullOrEmpty()) {
                val completeness = when (uploadType) {
                    UploadType.REALTIME.value() -> BalanceRealtimeCompleteness(
                        eventTime = eventTime,
                        createNum = createNum
                    )
                    UploadType.HASH.value() -> BalanceHashCompleteness(
                        eventTime = eventTime,
                        createNum = createNum
                    )
                    else -> BalanceCompleteness(eventTime = eventTime, createNum = createNum)
                }
                db.b(
                    listOf(completeness),
                    ITapDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                )
                LogUtil.logger.i(
                    "TrackBalance",
                    "appId=[${daoImpl.appId}] uploadType=$uploadType insert [eventTime:$eventTime, createNum:$createNum]",
                    null
                )
            } else {
                val sql = when (uploadType) {
                    UploadType.REALTIME.value() -> "UPDATE balance_realtime_completeness"
                    UploadType.HASH.value() -> "UPDATE balance_hash_completeness"
                    else -> "UPDATE balance_completeness"
                }
                // The count is added inside the SQL rather than read and written back, so a row at
                // 5 that gets a createNum of 3 ends at 8.
                db.a("$sql SET create_num=create_num+$createNum WHERE event_time=$eventTime AND $_sequenceId=0")
                LogUtil.logger.i(
                    "TrackBalance",
                    "appId=[${daoImpl.appId}] uploadType=$uploadType update [eventTime:$eventTime, createNum:$createNum]",
                    null
                )
            }
        } catch (ex: Throwable) {
            // Any Throwable, including one from the select, is logged at debug level and
            // swallowed.
            LogUtil.logger.d(
                tag = "TrackBalance",
                msg = "appId=[${daoImpl.appId}] uploadType=$uploadType insertCreateCompletenessBeanList exception:$ex"
            )
        }
    }

}
