/*
 * Implements c_2 for one increment: it adds uploadNum to upload_num on the row with event_time =
 * eventTime and sequence_id = 0 in the completeness table picked by uploadType. If no such row is
 * found, it inserts a new one instead. REALTIME selects balance_realtime_completeness, HASH
 * selects balance_hash_completeness, and any other value selects balance_completeness. dao is read
 * only for its appId, which appears in log lines. Any failure is caught and logged, so the count
 * is then lost.
 */
package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import com.heytap.baselib.database.ITapDatabase
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.c_2
import com.oplus.nearx.track.internal.common.UploadType
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.internal.utils.LogUtil.logger
import query.QueryParam

/**
 * Adds the upload count for an event time, updating the existing completeness row or inserting a new one.
 */
internal class UploadCompletenessTransaction(
    private val dao: BalanceEventDaoImpl,
    private val eventTime: Long,
    private val uploadType: Int,
    private val uploadNum: Long
) : c_2 {

    /**
     * The code checks first and then writes, and the check decides between update and insert. For
     * example, with HASH, eventTime 1000 and uploadNum 5, an existing row with upload_num 3
     * becomes 8. With no existing row, a new BalanceHashCompleteness with uploadNum 5 is inserted.
     */
    override fun a(db: TapDatabase.c_2) {
        val appId = dao.appId
        try {
            // 判断是否已经存在
            val queryParam =
                QueryParam("event_time=$eventTime AND sequence_id=0")
            (when (uploadType) {
                UploadType.REALTIME.value() -> BalanceRealtimeCompleteness::class.java
                UploadType.HASH.value() -> BalanceHashCompleteness::class.java
                else -> BalanceCompleteness::class.java
            }).let { table ->
                db.c(queryParam, table).run {
                    // A null result is treated like an empty one and takes the insert path.
                    if (this?.isNotEmpty() == true) {
                        when (uploadType) {
                            UploadType.REALTIME.value() -> {
                                // The increment is done in SQL (upload_num = upload_num + n)
                                // rather than by reading the old value and writing it back.
                                db.a(
                                    "UPDATE balance_realtime_completeness SET upload_num=upload_num+$uploadNum WHERE event_time=$eventTime AND sequence_id=0"
                                )
                            }
                            UploadType.HASH.value() -> {
                                db.a(
                                    "UPDATE balance_hash_completeness SET upload_num=upload_num+$uploadNum WHERE event_time=$eventTime AND sequence_id=0"
                                )
                            }
                            else -> {
                                db.a(
                                    "UPDATE balance_completeness SET upload_num=upload_num+$uploadNum WHERE event_time=$eventTime AND sequence_id=0"
                                )
                            }
                        }
                        logger.d(
                            "TrackBalance",
                            "appId=[$appId] uploadType=$uploadType update [eventTime:$eventTime, uploadNum:$uploadNum]",
                            null
                        )
                    } else {
                        var insertBean: Any?
                        when (uploadType) {
                            UploadType.REALTIME.value() -> {
                                // Only eventTime and uploadNum are passed, so every other column
                                // takes the entity's constructor defaults.
                                insertBean = BalanceRealtimeCompleteness(
                                    eventTime = eventTime,
                                    uploadNum = uploadNum
                                )
                            }
                            UploadType.HASH.value() -> {
                                insertBean = BalanceHashCompleteness(
                                    eventTime = eventTime,
                                    uploadNum = uploadNum
                                )
                            }
                            else -> {
                                insertBean = BalanceCompleteness(
                                    eventTime = eventTime,
                                    uploadNum = uploadNum
                                )
                            }
                        }
                        // The requested insert type ignores conflicts, so a conflicting row leaves
                        // the count unrecorded, with no error raised.
                        db.b(
                            listOf(insertBean),
                            ITapDatabase.InsertType.TYPE_INSERT_IGNORE_ON_CONFLICT
                        )
                        logger.d(
                            "TrackBalance",
                            "appId=[$appId] uploadType=$uploadType insert [eventTime:$eventTime, uploadNum:$uploadNum]",
                            null
                        )
                    }
                }
            }
        } catch (t: Throwable) {
            // The exception is only logged at debug level and is not rethrown.
            logger.d(
                "TrackBalance",
                "appId=[$appId] uploadType=$uploadType insertUploadCompletenessBeanList exception:$t"
            )
        }
    }
}
