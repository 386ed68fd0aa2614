/*
 * Integer codes for whether a file needs no download, a first download or an update.
 */
package com.oplus.rensalia.configuration.data

object DownloadTypeConst {
    const val NOT_NEED_TO_DOWNLOAD = 0
    const val MISSING_NEED_TO_DOWNLOAD = 1
    const val NEED_TO_UPDATE = 2
}
