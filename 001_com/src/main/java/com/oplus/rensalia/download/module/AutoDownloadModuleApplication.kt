/*
 * Cancels every notification this app has shown when the app starts, but only in the main process.
 */
package com.oplus.rensalia.download.module

import android.app.Application
import androidx.core.app.NotificationManagerCompat
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil

class AutoDownloadModuleApplication : AppModule {
    override fun onAppCreate(application: Application) {
        // Other processes skip the cancel, so it runs only when the main process starts.
        if (ProcessUtil.isMainProcess()) {
            NotificationManagerCompat.from(application).cancelAll()
            LogUtil.debug(TAG, "removeAllNotifications")
        }
    }

    companion object {
        private const val TAG = "AutoDownloadModuleApplication"
    }
}
