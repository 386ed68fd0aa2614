/*
 * Creates the timing executor's worker thread and names it with the dispatcher's appId, so each
 * app's timing thread can be told apart.
 */
package com.oplus.nearx.track.internal.record

import java.util.concurrent.ThreadFactory

internal class TrackTimingThreadFactory(val dispatcher: TrackRecordDispatcher) : ThreadFactory {

    override fun newThread(r: Runnable?): Thread {
        return Thread(r, "track_timing_task_${dispatcher.appId}")
    }
}
