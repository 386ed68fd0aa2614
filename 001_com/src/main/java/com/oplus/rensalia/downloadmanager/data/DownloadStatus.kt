/*
 * Lists the states of a download, each serialized by Gson under its own constant name. The states
 * fall into two disjoint groups: active (NONE, WAITING, CONNECTING, DOWNLOADING) and complete
 * (SUCCESS, FAIL, CANCELED).
 */
package com.oplus.rensalia.downloadmanager.data

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class DownloadStatus {

    @SerializedName("NONE")
    NONE,

    @SerializedName("WAITING")
    WAITING,

    @SerializedName("CONNECTING")
    CONNECTING,

    @SerializedName("DOWNLOADING")
    DOWNLOADING,

    @SerializedName("SUCCESS")
    SUCCESS,

    @SerializedName("FAIL")
    FAIL,

    @SerializedName("CANCELED")
    CANCELED;

    fun isComplete(): Boolean {
        return this == FAIL || this == CANCELED || this == SUCCESS
    }

    /**
     * Same result as isActive, so NONE and WAITING also count as downloading.
     */
    fun isDownloading(): Boolean {
        return isActive(this)
    }

    /**
     * Static forms of the same checks, callable from Java without an instance.
     */
    companion object DownloadStatusChecker {
        @JvmStatic
        fun isActive(status: DownloadStatus): Boolean {
            return status == NONE || status == WAITING || status == DOWNLOADING || status == CONNECTING
        }

        @JvmStatic
        fun isDownloading(status: DownloadStatus): Boolean {
            return isActive(status)
        }

        @JvmStatic
        fun isComplete(status: DownloadStatus): Boolean {
            return status == FAIL || status == CANCELED || status == SUCCESS
        }
    }
}
