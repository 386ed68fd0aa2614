/*
 * Stores and reads per-app counts of created and uploaded events, kept in three tables split by
 * upload type: plain, realtime and hash. Write paths hand small callback objects,
 * BalanceCountUpdater and UploadCompletenessTransaction, to database.c. Read paths hand database.c
 * one of the nested query classes, which puts its result in a Ref.ObjectRef that the calling
 * method then returns. Each query first gives rows that lack a sequence_id a random UUID and only
 * then returns the rows that have one. A row is therefore returned only once it carries an id that
 * removeBalance can match. Cleanup and removal call database directly.
 */
package com.oplus.nearx.track.internal.storage.db.app.balance.dao

import android.content.ContentValues
import app.unit.UnitDescriptor
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.c_2
import com.oplus.nearx.track.internal.common.ntp.NtpHelper
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceHashCompleteness
import com.oplus.nearx.track.internal.storage.db.app.balance.entity.BalanceRealtimeCompleteness
import com.oplus.nearx.track.internal.utils.LogUtil
import app.record.EventRecord
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * appId appears only in log lines here and in the logs of BalanceCountUpdater, which reads it
 * through this object.
 */
internal class BalanceEventDaoImpl(val appId: Long, val database: TapDatabase) :
    BalanceEventDao {

    companion object

    override fun cleanOverdueBalance() {
        // The cutoff is measured from the time NtpHelper passes to this callback, and the deletes
        // run inside that callback.
        NtpHelper.instance.requestTime { currentTimeMillis, _ ->
            LogUtil.logger.i(
                "TrackBalance",
                "appId=[$appId] start clean overdue balance data...",
                null
            )
            try {
                // data older than 7 days is overdue
                val expireTimestamp = currentTimeMillis - 604800000L
                // The three tables are cleared one after another; if one delete throws, the ones
                // after it are skipped and the exception is logged.
                database.d("DELETE FROM balance_completeness WHERE event_time<$expireTimestamp")
                database.d("DELETE FROM balance_realtime_completeness WHERE event_time<$expireTimestamp")
                database.d("DELETE FROM balance_hash_completeness WHERE event_time<$expireTimestamp")
                LogUtil.logger.i(
                    "TrackBalance",
                    "appId=[$appId] clean overdue balance data success",
                    null
                )
            } catch (ex: Throwable) {
                LogUtil.logger.d(
                    tag = "TrackBalance",
                    msg = "appId=[$appId] clean overdue balance data exception:$ex"
                )
            }
        }
    }

    override fun queryRealtimeCompleteness(): List<BalanceRealtimeCompleteness>? {
        // The holder starts at null and is filled by the query object's a. Whatever it holds when
        // database.c returns is the result, so null means nothing was stored into it.
        val balanceList = Ref.ObjectRef<List<BalanceRealtimeCompleteness>?>()
        balanceList.element = null
        database.c(BalanceRealtimeCompletenessQuery(balanceList))
        return balanceList.element
    }

    override fun queryCompleteness(): List<BalanceCompleteness>? {
        val balanceList = Ref.ObjectRef<List<BalanceCompleteness>?>()
        balanceList.element = null
        database.c(BalanceCompletenessQuery(balanceList))
        return balanceList.element
    }

    override fun insertUploadCount(
        uploadType: Int,
        eventTime: Long,
        uploadNum: Long
    ) {
        // The arguments are reordered here so that eventTime comes before uploadType, unlike this
        // method's own parameters.
        database.c(UploadCompletenessTransaction(this, eventTime, uploadType, uploadNum))
    }

    override fun removeBalance(list: List<EventRecord>?) {
        // A null list skips the loop but still logs success. Each record is handled on its own: a
        // failure is logged and the loop goes on with the next one.
        list?.forEach {
            try {
                // single quotes are doubled so the id stays one SQL literal
                val select = "event_time=${it.eventTime} AND " +
                        "sequence_id='${it.sequenceId.toString().replace("'", "''")}'"
                // it.javaClass is passed, so the runtime class of each record, not the declared
                // list type, goes to database.b.
                database.b(it.javaClass, select)
            } catch (ex: Throwable) {
                LogUtil.logger.d(
                    tag = "TrackBalance",
                    msg = "appId=[$appId] remove exception:$ex"
                )
            }
        }
        LogUtil.logger.i("TrackBalance", "appId=[$appId] remove success", null)
    }

    override fun queryHashCompleteness(): List<BalanceHashCompleteness>? {
        val balanceList = Ref.ObjectRef<List<BalanceHashCompleteness>?>()
        balanceList.element = null
        database.c(BalanceHashCompletenessQuery(balanceList))
        return balanceList.element
    }

    override fun insertCreateCount(
        uploadType: Int,
        eventTime: Long,
        createNum: Long
    ) {
        // The arguments follow BalanceCountUpdater's constructor, where eventTime comes before
        // uploadType.
        database.c(
            BalanceCountUpdater(
                this,
                eventTime,
                uploadType,
                createNum
            )
        )
    }

    internal class BalanceRealtimeCompletenessQuery(
        private val ref: Ref.ObjectRef<List<BalanceRealtimeCompleteness>?>
    ) : c_2 {
        /**
         * Works in two steps on the same db handle: first tag the rows that have no id, then read
         * the tagged rows.
         */
        override fun a(db: TapDatabase.c_2) {
            val action = UnitDescriptor(
                select = "sequence_id=0 OR sequence_id IS NULL"
            )

            val nullSquenceIdList = db.c(
                action,
                BalanceRealtimeCompleteness::class.java
            )
            if (nullSquenceIdList != null && nullSquenceIdList.isNotEmpty()) {
                nullSquenceIdList.forEach { completeness ->
                    ContentValues().let { values ->
                        values.put("sequence_id", UUID.randomUUID().toString())
                        // The update matches on event_time, not _id. If two untagged rows share
                        // one event time, the first pass gives both the same UUID and the second
                        // pass matches nothing.
                        db.d(
                            values,
                            "event_time=${completeness.eventTime} AND (sequence_id=0 OR sequence_id IS NULL)",
                            BalanceRealtimeCompleteness::class.java
                        )
                    }
                }
            }

            // Rows tagged just above are included, so a row found untagged is returned in this
            // same call.
            ref.element = db.c(
                UnitDescriptor(
                    select = "sequence_id!=0 AND sequence_id IS NOT NULL"
                ),
                BalanceRealtimeCompleteness::class.java
            )
        }
    }

    internal class BalanceCompletenessQuery(
        private val ref: Ref.ObjectRef<List<BalanceCompleteness>?>
    ) : c_2 {
        /**
         * Same two steps as BalanceRealtimeCompletenessQuery, using the BalanceCompleteness
         * entity.
         */
        override fun a(db: TapDatabase.c_2) {
            val action = UnitDescriptor(
                select = "sequence_id=0 OR sequence_id IS NULL"
            )

            val nullSquenceIdList = db.c(
                action,
                BalanceCompleteness::class.java
            )

            if (nullSquenceIdList != null && nullSquenceIdList.isNotEmpty()) {
                nullSquenceIdList.forEach { completeness ->
                    ContentValues().let { values ->
                        values.put("sequence_id", UUID.randomUUID().toString())
                        db.d(
                            values,
                            "event_time=${completeness.eventTime} AND (sequence_id=0 OR sequence_id IS NULL)",
                            BalanceCompleteness::class.java
                        )
                    }
                }
            }

            ref.element = db.c(
                UnitDescriptor(
                    select = "sequence_id!=0 AND sequence_id IS NOT NULL"
                ),
                BalanceCompleteness::class.java
            )
        }
    }

    internal class BalanceHashCompletenessQuery(
        private val ref: Ref.ObjectRef<List<BalanceHashCompleteness>?>
    ) : c_2 {
        /**
         * Same two steps as BalanceRealtimeCompletenessQuery, using the BalanceHashCompleteness
         * entity.
         */
        override fun a(db: TapDatabase.c_2) {
            val action = UnitDescriptor(
                select = "sequence_id=0 OR sequence_id IS NULL"
            )

            val nullSquenceIdList = db.c(
                action,
                BalanceHashCompleteness::class.java
            )
            if (nullSquenceIdList != null && nullSquenceIdList.isNotEmpty()) {
                nullSquenceIdList.forEach { completeness ->
                    ContentValues().let { values ->
                        values.put("sequence_id", UUID.randomUUID().toString())
                        db.d(
                            values,
                            "event_time=${completeness.eventTime} AND (sequence_id=0 OR sequence_id IS NULL)",
                            BalanceHashCompleteness::class.java
                        )
                    }
                }
            }

            ref.element = db.c(
                UnitDescriptor(
                    select = "sequence_id!=0 AND sequence_id IS NOT NULL"
                ),
                BalanceHashCompleteness::class.java
            )
        }
    }

}
