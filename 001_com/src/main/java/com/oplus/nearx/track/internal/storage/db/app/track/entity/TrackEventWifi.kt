/*
 * Describes one row of the event_wifi table: a tracked event held as its data string and event
 * time, with event_time indexed. Columns added in later schema versions declare the version that
 * added them (encryptType in 3, data_type in 4, event_cache_status in 5).
 */
package com.oplus.nearx.track.internal.storage.db.app.track.entity

import androidx.annotation.Keep
import dbschema.DbColumn
import app.dbschema.IndexColumns
import app.dbschema.TableEntity
import com.oplus.nearx.track.internal.common.DataType
import com.oplus.nearx.track.internal.common.EventNetType
import com.oplus.nearx.track.internal.common.UploadType
import trackevent.TrackEventEntity

@Keep
@TableEntity(
    tableName = "event_wifi",
    indices = [IndexColumns("event_time")],
    addedVersion = 1
)
data class TrackEventWifi(
    override var _id: Long = 0L,
    @DbColumn
    override var data: String = "",
    @DbColumn(dbColumnName = "event_time")
    override var eventTime: Long = 0L,
    override val netType: Int = EventNetType.NET_TYPE_WIFI.value(),
    override val isRealTime: Boolean = false,
    override val uploadType: Int = UploadType.TIMING.value(),
    @DbColumn(addedVersion = 3)
    override val encryptType: Int = 0,
    @DbColumn(dbColumnName = "data_type", defaultValue = "0", addedVersion = 4)
    override val dataType: Int = DataType.BIZ.value(),
    @DbColumn(dbColumnName = "event_cache_status", defaultValue = "1", addedVersion = 5)
    override val eventCacheStatus: Int = 0) : TrackEventEntity
