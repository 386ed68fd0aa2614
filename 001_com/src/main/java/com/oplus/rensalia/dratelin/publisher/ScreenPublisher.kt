/*
 * Publishes ScreenEvent codes for screen off, screen on while locked, and unlocked. onRegister
 * registers a non-exported receiver for the three broadcasts. It then publishes the current state
 * read from PowerManager and KeyguardManager, so subscribers get a value before any broadcast
 * arrives.
 */
package com.oplus.rensalia.dratelin.publisher

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.dratelin.AbsPublisher
import dratelin.event.ScreenEvent
import org.koin.core.component.get

class ScreenPublisher(val context: Context) : AbsPublisher() {

    companion object {
    }

    // 屏幕状态：0：息屏，1：亮屏且锁屏，2：已解锁
    val receiver by lazy {
        // SCREEN_ON always maps to code 1, even when no keyguard is shown; code 2 comes only from
        // USER_PRESENT or from the snapshot taken at registration.
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (ProcessUtil.isDebugMode()) {
                    LogUtil.info("ScreenPublisher", "onReceive ${intent?.action}")
                }
                when (intent?.action) {
                    "android.intent.action.SCREEN_ON" -> {
                        publishEvent(ScreenEvent(1))
                        // NetworkPublisher is resolved from Koin, so turning the screen on also
                        // posts a network state recheck through that publisher.
                        val networkPublisher = get<NetworkPublisher>()
                        networkPublisher.postDelayed(
                            { networkPublisher.multiDispatcher.checkNetworkState() },
                            0L
                        )
                    }
                    "android.intent.action.SCREEN_OFF" -> {
                        publishEvent(ScreenEvent(0))
                    }
                    "android.intent.action.USER_PRESENT" -> {
                        publishEvent(ScreenEvent(2))
                    }
                }
            }
        }
    }

    override fun onRegister() {
        super.onRegister()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_USER_PRESENT)
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)

        val powerManager: PowerManager = context
            .getSystemService(Context.POWER_SERVICE) as PowerManager
        val keyguardManager: KeyguardManager = context
            .getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Order matters: a non-interactive screen is reported as 0 whether or not the keyguard is
        // locked. Only an interactive screen is split into locked 1 and unlocked 2.
        val screenEvent = if (!powerManager.isInteractive) {
            ScreenEvent(0)
        } else if (keyguardManager.isKeyguardLocked) {
            ScreenEvent(1)
        } else {
            ScreenEvent(2)
        }
        publishEvent(screenEvent)
    }

    override fun getName2(): String = "ScreenPublisher"
}
