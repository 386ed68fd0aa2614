/*
 * Runs a deferred track-data builder on the TRACK scope and sends its result through trackCommon,
 * skipping the caller filters and sampling. A null result is dropped silently, and unlike
 * onLazyTrack it uses the single-event onCommon path.
 */
package com.oplus.rensalia.dcs

import com.oplus.rensalia.base.thread.TrackThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dcs.DcsTrackManager.Companion.TAG
import com.oplus.rensalia.third.dcs.data.ITrackData
import kotlinx.coroutines.launch

internal fun DcsTrackManager.trackAsync(
    task: () -> ITrackData?,
) {
    TrackThreadScope.TRACK.launch {
        val data = task()
        if (data != null) {
            if (data.isReportable()) {
                trackCommon(data.getCategory(), data.getEventName(), data.getParams())
            }
            else {
                LogUtil.warn(TAG, "trackAsync data [${data.getEventName()}] is illegal!")
            }
        }
    }
}
