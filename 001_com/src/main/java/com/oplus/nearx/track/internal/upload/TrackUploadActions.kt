/*
 * Declares the upload operations that callers can request: scheduled or threshold-checked flushes,
 * full and cached flushes, single-bean sends and clearing of pending work.
 */
package com.oplus.nearx.track.internal.upload

import com.oplus.nearx.track.internal.record.TrackBean

interface TrackUploadActions {
    fun flush(apiTypeCode: Int, eventNetType: Int)
    fun flushChecked(eventCount: Int, apiTypeCode: Int, eventNetType: Int)
    fun flushAll()
    fun flushCache()
    fun flushWithTrackBean(trackBean: TrackBean)
    fun uploadWithTrackBean(trackBean: TrackBean)
    fun clearPending()
}
