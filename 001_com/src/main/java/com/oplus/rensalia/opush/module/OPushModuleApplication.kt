/*
 * At app creation, launches a coroutine on the shared default scope that waits, logs, then
 * initialises the push SDK with the application context.
 */
package com.oplus.rensalia.opush.module

import android.app.Application
import com.heytap.msp.push.HeytapPushManager
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OPushModuleApplication : AppModule {

    /**
     * Returns at once; the launched job is not kept, so nothing here can cancel or await the
     * delayed initialisation.
     */
    override fun onAppCreate(application: Application) {
        // Push SDK is initialised 4 seconds after app creation
        DefaultThreadScope.DEFAULT.launch {
            delay(4000L)
            LogUtil.debug("OPushModuleApplication", "onAppCreate")
            HeytapPushManager.init(application.applicationContext, true)
        }
    }

    companion object
}
