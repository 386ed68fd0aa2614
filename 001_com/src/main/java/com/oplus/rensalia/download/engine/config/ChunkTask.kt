/*
 * Holds one byte range of a file: start and end are inclusive, and pos is the next offset, equal
 * to end + 1 once the range is done; status and call are volatile so other threads see their
 * latest values.
 */
package com.oplus.rensalia.download.engine.config

import com.oplus.rensalia.downloadmanager.data.DownloadStatus
import okhttp3.Call

internal class ChunkTask(
    val groupTaskName: String,
    val fileTaskId: String,
    val index: Int,
) {

    var start = 0L
    var end = 0L
    var pos = 0L

    @Volatile
    var status: DownloadStatus = DownloadStatus.NONE

    @Volatile
    var call: Call? = null

    var retryCount = 0
    var threadId = 0
    var enabled = true

    override fun toString() = buildString {
        append("Chunk[").append(groupTaskName)
        append(',').append(fileTaskId).append(',').append(index)
        append(',').append(start).append(',').append(pos)
        append(',').append(end)
        append(']').toString()
    }
}
