/*
 * Declares a batch pipeline over UnitPublishRecord items: load pending records, process a batch
 * with per-item callbacks carrying a CloudConfig or error, plus pause, cancel, progress and
 * timed-wait controls.
 */
package app.updater

import app.cloud.CloudConfig
import app.cloud.UnitPublishRecord

interface BatchProcessor {
    fun reset()

    suspend fun loadPending() : List<UnitPublishRecord>?

    fun waitFor(timeoutMS : Long) : Boolean

    suspend fun processBatch(
        items : List<UnitPublishRecord>,
        cloud : Boolean, callback : (UnitPublishRecord, CloudConfig?, Throwable?) -> Unit
    ) : List<UnitPublishRecord>

    fun setItems(items : List<String>)
    fun setProgressListener(listener : (pos : Int) -> Unit) : Boolean
    fun setPaused(pause: Boolean)
    fun cancel()
    fun isBusy() : Boolean
}
