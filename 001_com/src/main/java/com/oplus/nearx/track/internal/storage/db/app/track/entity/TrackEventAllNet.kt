/*
 * Declares the stored row for events in the "event_all_net" table, which is indexed on event_time.
 * @Column marks the fields that the schema maps, and addedVersion records the schema version in
 * which each column appeared.
 */
package com.oplus.nearx.track.internal.storage.db.app.track.entity

import androidx.annotation.Keep

import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.EventNetType
import com.oplus.nearx.track.internal.common.UploadType

import dbschema.Column
import app.dbschema.IndexColumns
import app.dbschema.TableEntity

import trackentity.TrackEventEntity

@TableEntity(
    tableName = "event_all_net",
    indices = [IndexColumns("event_time")], addedVersion = 1
)
/**
 * netType defaults to NET_TYPE_ALL_NET and uploadType to TIMING, so an instance built without
 * arguments describes an all-network, timed event.
 */
@Keep
data class TrackEventAllNet(

    override var _id: Long = 0,

    @Column
    override var data: String = "",

    @Column(dbColumnName = "event_time")
    override var eventTime: Long = 0,

    override val netType: Int = EventNetType.NET_TYPE_ALL_NET.value(),

    /**
     * 是否实时上报
     */
    override val isRealTime: Boolean = false,

    override val uploadType: Int = UploadType.TIMING.value(),

    @Column(addedVersion = 3)
    override val encryptType: Int = 0,

    @Column(dbColumnName = "data_type", addedVersion = 4, defaultValue = "0")
    override val dataType: Int = DataType.BIZ.value(),

    @Column(dbColumnName = "event_cache_status", addedVersion = 5, defaultValue = "1")
    override val eventCacheStatus: Int = 0
) : TrackEventEntity
