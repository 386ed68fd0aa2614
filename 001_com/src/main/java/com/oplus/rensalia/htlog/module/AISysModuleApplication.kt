/*
 * Registers an app module with priority 0 whose start hook writes only a debug log, two seconds
 * later on the default thread scope, so app creation is not held up.
 */
package com.oplus.rensalia.htlog.module

import android.app.Application
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 模块初始化
 */
class AISysModuleApplication : AppModule {
    override val priority: Int
        get() = 0

    override fun onAppCreate(application: Application) {
        DefaultThreadScope.DEFAULT.launch {
            delay(2000)
            LogUtil.d(TAG, "onAppCreate")
        }
    }

    companion object {
        private const val TAG = "AISysModuleApplication"
    }
}
