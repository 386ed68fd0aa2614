/*
 * Runs once at app creation and registers the injected AI runtime manager as a subscriber of the
 * event scheduler in every process. In the main process only, it also registers the doze monitor
 * and creates a high-importance notification channel through the AndroidX compat API. Koin
 * resolves all three dependencies lazily, so the first access inside onAppCreate triggers their
 * lookup.
 */
package com.oplus.rensalia.schedule.module

import android.app.Application
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.rensalia.dratelin.EventScheduler
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ScheduleModuleApplication : KoinComponent, AppModule {
    companion object

    private val systemBoard by inject<EventScheduler>()
    private val runtimeManager by inject<AIRuntimeManager>()
    private val dozeMonitor by inject<ProcessDozeMonitor>()

    override fun onAppCreate(application: Application) {
        systemBoard.registerSubscriber(runtimeManager)
        // The doze monitor subscription and the channel belong to the main process alone; other
        // processes get only the runtime manager subscription above.
        if (ProcessUtil.isMainProcess()) {
            systemBoard.registerSubscriber(dozeMonitor)
            try {
                val notificationManager = NotificationManagerCompat.from(dozeMonitor.context)
                val notificationChannel = NotificationChannelCompat.Builder(
                    "RuntimeNotification",
                    NotificationManagerCompat.IMPORTANCE_HIGH
                ).setName("RuntimeNotificationChannel").build()
                notificationManager.createNotificationChannel(notificationChannel)
            } catch (t: Throwable) {
                LogUtil.e("ProcessDozeMonitor", "create notification channel failed, err: $t")
            }
        }
    }
}
