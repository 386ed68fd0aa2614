/*
 * Creates the real-time executor's worker thread and names it with the dispatcher's appId, so each
 * app's real-time thread can be told apart.
 */
package com.oplus.nearx.track.internal.record

import java.util.concurrent.ThreadFactory

internal class TrackRealTimeThreadFactory(val dispatcher: TrackRecordDispatcher) : ThreadFactory {

    override fun newThread(r: Runnable?): Thread {
        return Thread(r, "track_realTime_task_${dispatcher.appId}")
    }
}
