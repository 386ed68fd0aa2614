/*
 * Runs the bound download service: it hands each client the controller's messenger binder and
 * keeps one record per caller in controller.clients. onCreate builds the DownloadServiceController
 * and registers the service with AIDelegate as a processor. onDestroy detaches every client, drops
 * the controller and unregisters. Foreground mode is driven by a boolean extra on start intents,
 * by the stop-foreground delegate event and by timeouts. All of these go through the
 * foregroundStarted flag, so the notification is posted at most once and removed only if it was
 * posted.
 */
package com.oplus.aiunit.download.service

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.download.client.DownloadClient
import com.oplus.rensalia.base.thread.MainThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.aiunit.download.R
import com.oplus.rensalia.download.service.DownloadServiceController
import com.oplus.rensalia.downloadmanager.data.ClientInfo
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent

class RensaLiaDownloadService : Service(), DelegateProcessor, KoinComponent {

    companion object {
        private const val TAG = "RensaLiaDownloadService"
        private const val CHANNEL_ID = "RensaLiaDownloadServiceNotification"
        private const val NOTIFICATION_ID = 1997
        private const val NOTIFICATION_NAME = "RensaLiaDownloadNotificationChannel"
        private const val KEY_STOP_FOREGROUND_NOTIFY = "download::key::stop_foreground_notify"
        private const val KEY_CALLER = "package::package_name"
    }

    /**
     * Null before onCreate and after onDestroy; a bind while it is null gets no binder.
     */
    private var controller: DownloadServiceController? = null

    override val name: String = "ai::processor::download_service"

    /**
     * The client is keyed by intent.type, or by the KEY_CALLER extra when there is no type. An
     * intent without extras skips registration but still gets the binder. Extras that carry
     * neither key make the bind return null.
     */
    override fun onBind(intent: Intent): IBinder? {
        LogUtil.info(TAG, "onBind $intent")
        val controller = controller ?: return null
        val bundle = intent.extras
        if (bundle != null) {
            val caller = intent.type ?: bundle.getString(KEY_CALLER) ?: return null

            if (controller.clients[caller] == null) {
                // 客户端第一次绑定本service时，向client数组中添加当前客户端
                controller.clients[caller] = DownloadClient(ClientInfo.fromBundle(bundle))
            } else {
                // A repeat bind refreshes the stored ClientInfo from the new extras and counts
                // another session. This includes a bind after onUnbind, because onUnbind keeps the
                // entry.
                val client = controller.clients[caller]
                client?.apply {
                    clientInfo.clone(ClientInfo.fromBundle(bundle))
                    sessionCount++
                    LogUtil.info("DownloadClient", "newSession $clientInfo --> $sessionCount")
                }
            }
        }

        // Every accepted caller gets the same server messenger binder.
        return controller.serverMessenger.binder
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.downloadManagerService?.onConfigurationChanged(newConfig)
    }

    /**
     * The controller is created before registering with AIDelegate; onDestroy unregisters under
     * the same name.
     */
    override fun onCreate() {
        super.onCreate()
        LogUtil.info(TAG, "onCreate")
        controller = DownloadServiceController(this)
        AIDelegate.addProcessor(this)
    }

    /**
     * Each client's messenger and callbacks are detached before the map is cleared and the
     * controller is dropped.
     */
    override fun onDestroy() {
        LogUtil.info(TAG, "onDestroy")
        super.onDestroy()
        stopForegroundIfStarted()
        controller?.apply {
            clients.forEach {
                it.value.messenger = null
                it.value.callbacks.clear()
            }
            clients.clear()
        }
        controller = null
        AIDelegate.removeProcessor(name)
    }

    /**
     * When the extra is true, foreground mode starts; when it is false, foreground mode stops.
     * Intents without the extra leave the foreground state as it is.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.info(TAG, "onStartCommand $startId")
        if (intent?.hasExtra(KEY_STOP_FOREGROUND_NOTIFY) == true) {
            if (intent.getBooleanExtra(KEY_STOP_FOREGROUND_NOTIFY, false)) {
                LogUtil.info(TAG, "startAsForeground $foregroundStarted")
                // The flag is set before posting, so a second true extra does not post another
                // notification.
                if (!foregroundStarted) {
                    foregroundStarted = true

                    val notificationManager = NotificationManagerCompat.from(this)
                    val channel = NotificationChannelCompat.Builder(CHANNEL_ID,
                        NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(NOTIFICATION_NAME).build()
                    notificationManager.createNotificationChannel(channel)

                    // The notification is ongoing, so it stays in place while the service runs in
                    // the foreground.
                    val notification = NotificationCompat.Builder(
                        this,
                        CHANNEL_ID
                    ).setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(getString(R.string.service_platform_running_background))
                        .setOngoing(true)
                        .build()

                    try {
                        // If startForeground throws, the flag is reset so a later start intent can
                        // try again.
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                    } catch (t: Throwable) {
                        LogUtil.e(TAG, "startAsForeground err. $t")
                        foregroundStarted = false
                    }
                }
            } else {
                stopForegroundIfStarted()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The system calls this when the time limit for the foreground service type runs out; it drops
     * foreground state and stops the service.
     */
    override fun onTimeout(startId: Int) {
        LogUtil.info(TAG, "onTimeout: startId = $startId")
        stopForegroundIfStarted()
        stopSelf()
    }

    /**
     * Only the caller's messenger and callbacks are cleared. The entry and its sessionCount stay
     * in clients, so the next bind counts as a new session.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        LogUtil.info(TAG, "onUnbind $intent")
        val caller = intent?.type ?: intent?.extras?.getString(KEY_CALLER) ?: return super.onUnbind(intent)
        controller?.apply {
            LogUtil.debug("Update.DownloadController", "onUnbind caller:$caller")
            clients[caller]?.apply {
                messenger = null
                callbacks.clear()
            }
        }
        return super.onUnbind(intent)
    }

    /**
     * Only the stop-foreground event is handled. It is posted to the main scope so the flag
     * changes on the same thread as the lifecycle callbacks. Every event gets an empty Pack back
     * at once.
     */
    override fun process(pack: Pack, stamp: Stamp): Pack {
        if (stamp.event == "ai::event::stop_foreground") {
            MainThreadScope.MAIN.launch {
                LogUtil.info(TAG, "process stopForeground")
                stopForegroundIfStarted()
            }
        }
        return Pack(Bundle())
    }

    private var foregroundStarted: Boolean = false
    /**
     * The flag guards this call, so it does nothing when no notification is shown, whether it
     * comes from onDestroy, onTimeout, a false extra or a delegate event.
     */
    private fun stopForegroundIfStarted() {
        if (foregroundStarted) {
            foregroundStarted = false
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }
}
