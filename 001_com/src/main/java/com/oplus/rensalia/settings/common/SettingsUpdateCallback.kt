/*
 * Reports an update check's progress, its checked size on success, or a failure code.
 */
package com.oplus.rensalia.settings.common

interface SettingsUpdateCallback {
    fun onProgress(progress: Int)

    fun onSuccess(checkSize: Long)

    fun onFail(code: Int)
}
