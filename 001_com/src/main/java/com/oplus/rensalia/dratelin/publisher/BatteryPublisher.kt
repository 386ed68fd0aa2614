/*
 * Turns Android battery, charger and power-save broadcasts into BatteryEvent objects and publishes
 * them. It also answers on-demand refresh requests that arrive through AIDelegate. onRegister
 * hooks the class in as a delegate processor and registers the receiver. Each broadcast is handled
 * in a coroutine on EventThreadScope.EVENT, which builds an event from battery intent extras and
 * then overwrites the charging and low-battery flags with states remembered from earlier
 * connect/disconnect and low/okay broadcasts. Those remembered states and the cached power-save
 * flag are shared by the receiver and process.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Bundle
import android.os.PowerManager
import com.oplus.rensalia.base.thread.EventThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.dratelin.AbsPublisher
import dratelin.event.BatteryEvent
import kotlinx.coroutines.launch

class BatteryPublisher(val context: Context) : AbsPublisher(), DelegateProcessor {

    /**
     * Cached power-save flag that is copied into every event. It is set asynchronously by init and
     * refreshed only on ACTION_POWER_SAVE_MODE_CHANGED, so an event built before init's coroutine
     * has run carries false.
     */
    private var powerSaveMode: Boolean = false

    // -1 未知充电状态 0 未在充电状态 1 正在充电状态
    private var pluggedState = -1
    // -1 未知低电量状态 0 低电量 1 非低电量
    private var lowBatteryState = -1

    init {
        // The lookup runs in a coroutine, so the constructor returns before powerSaveMode is set;
        // a null PowerManager leaves it false.
        EventThreadScope.EVENT.launch {
            val powerManager = context.getSystemService(PowerManager::class.java)
            powerSaveMode = powerManager != null && powerManager.isPowerSaveMode
        }
    }

    override fun onRegister() {
        super.onRegister()
        // Registering as a processor is what lets process receive refresh stamps from AIDelegate.
        AIDelegate.addProcessor(this)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_BATTERY_LOW)
            addAction(Intent.ACTION_BATTERY_OKAY)
            addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        }
        // ACTION_BATTERY_CHANGED is sticky, so registering for it also delivers the latest battery
        // intent right away, and a first event follows soon after registration.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Lazy, so the receiver object is created on its first use in onRegister.
     */
    private val receiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                EventThreadScope.EVENT.launch {
                    // Each broadcast gets a fresh event; any field that the branch below does not
                    // set keeps the BatteryEvent default.
                    val powerChargedEvent = BatteryEvent().apply {
                        isPowerSave = powerSaveMode
                    }
                    when (intent?.action) {

                        Intent.ACTION_POWER_CONNECTED -> {
                            pluggedState = 1
                            // With a null receiver this only returns the current sticky battery
                            // intent and registers nothing; if there is none, the battery fields
                            // stay unfilled.
                            context.registerReceiver(null,
                                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                                Context.RECEIVER_NOT_EXPORTED)
                                ?.let { batteryStatus ->
                                    fillBatteryStatus(powerChargedEvent, batteryStatus)
                                }
                            // Set after fillBatteryStatus so that the broadcast wins over the
                            // status-derived value: if the status extra still says discharging
                            // when POWER_CONNECTED arrives, the event reports charging.
                            powerChargedEvent.isCharging = true
                            // The percentage-based low flag is overridden only once a low or okay
                            // broadcast has been seen; while the state is -1, the 15 percent rule
                            // from fillBatteryStatus stands.
                            if (lowBatteryState != -1) {
                                powerChargedEvent.isLowBattery = (lowBatteryState == 0)
                            }
                        }

                        Intent.ACTION_POWER_DISCONNECTED -> {
                            pluggedState = 0
                            context.registerReceiver(null,
                                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                                Context.RECEIVER_NOT_EXPORTED)
                                ?.let { batteryStatus ->
                                    fillBatteryStatus(powerChargedEvent, batteryStatus)
                                }
                            powerChargedEvent.isCharging = false
                            if (lowBatteryState != -1) {
                                powerChargedEvent.isLowBattery = (lowBatteryState == 0)
                            }
                        }

                        Intent.ACTION_BATTERY_LOW -> {
                            // 0 means low here, per the state comment above; the percentage result
                            // from fillBatteryStatus is then forced to true.
                            lowBatteryState = 0
                            context.registerReceiver(null,
                                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                                Context.RECEIVER_NOT_EXPORTED)
                                ?.let { batteryStatus ->
                                    fillBatteryStatus(powerChargedEvent, batteryStatus)
                                }
                            powerChargedEvent.isLowBattery = true
                            if (pluggedState != -1) {
                                powerChargedEvent.isCharging = (pluggedState == 1)
                            }
                        }

                        Intent.ACTION_BATTERY_OKAY -> {
                            lowBatteryState = 1
                            context.registerReceiver(null,
                                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                                Context.RECEIVER_NOT_EXPORTED)
                                ?.let { batteryStatus ->
                                    fillBatteryStatus(powerChargedEvent, batteryStatus)
                                }
                            powerChargedEvent.isLowBattery = false
                            if (pluggedState != -1) {
                                powerChargedEvent.isCharging = (pluggedState == 1)
                            }
                        }

                        Intent.ACTION_BATTERY_CHANGED -> {
                            // The action matched a non-null string, so intent is non-null here;
                            // this broadcast carries the battery extras itself, so no sticky
                            // lookup is needed.
                            fillBatteryStatus(powerChargedEvent, intent!!)
                            if (pluggedState != -1) {
                                powerChargedEvent.isCharging = (pluggedState == 1)
                            }
                            if (lowBatteryState != -1) {
                                powerChargedEvent.isLowBattery = (lowBatteryState == 0)
                            }
                        }

                        PowerManager.ACTION_POWER_SAVE_MODE_CHANGED -> {
                            context.registerReceiver(null,
                                IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                                Context.RECEIVER_NOT_EXPORTED)
                                ?.let { batteryStatus ->
                                    fillBatteryStatus(powerChargedEvent, batteryStatus)
                                }
                            // Reads through the publisher's context rather than the receiver's
                            // parameter. The fresh value is stored so that later events and
                            // refreshes carry it too.
                            val pm = this@BatteryPublisher.context.getSystemService(PowerManager::class.java)
                            val isPowerSaveMode = pm != null && pm.isPowerSaveMode
                            this@BatteryPublisher.powerSaveMode = isPowerSaveMode
                            powerChargedEvent.isPowerSave = isPowerSaveMode
                            if (pluggedState != -1) {
                                powerChargedEvent.isCharging = (pluggedState == 1)
                            }
                            if (lowBatteryState != -1) {
                                powerChargedEvent.isLowBattery = (lowBatteryState == 0)
                            }
                        }

                        else -> Unit
                    }
                    if (ProcessUtil.isDebugMode()) {
                        LogUtil.info(getTag(),
                            "onReceive ${intent?.action} -> $powerChargedEvent")
                    }
                    // Published for every delivered action, including an unmatched one, which
                    // would carry only the power-save flag.
                    publishEvent(powerChargedEvent)
                }
            }
        }
    }

    /**
     * Name under which this processor is known to the delegate.
     */
    override val name: String
        get() = "ai::processor::battery_change"

    /**
     * Only the refresh stamp triggers work, and that work runs asynchronously. The returned Pack
     * is always empty and comes back before the event is published.
     */
    override fun process(pack: Pack, stamp: Stamp): Pack {
        if (stamp.event == "ai::event::refresh_state") {
            EventThreadScope.EVENT.launch {
                val batteryStatusEvent = BatteryEvent().apply {
                    isPowerSave = powerSaveMode
                }
                // Seeded from Utils.getBatteryStatus instead of a battery intent, so plugged keeps
                // its default; the cached broadcast states still override the flags below.
                val (isCharging, batteryPct) = Utils.getBatteryStatus(context)
                batteryStatusEvent.isCharging = isCharging
                batteryStatusEvent.batteryPct = batteryPct
                // Same 15 percent threshold that fillBatteryStatus uses.
                batteryStatusEvent.isLowBattery = batteryPct <= 15
                if (pluggedState != -1) {
                    batteryStatusEvent.isCharging = (pluggedState == 1)
                }
                if (lowBatteryState != -1) {
                    batteryStatusEvent.isLowBattery = (lowBatteryState == 0)
                }
                publishEvent(batteryStatusEvent)
            }
        }
        return Pack(Bundle())
    }

    companion object {
        /**
         * Fills the event from a battery intent's extras; both the CHARGING and FULL statuses
         * count as charging.
         */
        private fun fillBatteryStatus(
            batteryStatusEvent: BatteryEvent,
            batteryStatus: Intent,
        ) {
            val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
            val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL
            val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Level over scale as a float: level 12 with scale 100 gives 12.0, which makes
            // isLowBattery true below.
            val batteryPct = level * 100 / scale.toFloat()
            batteryStatusEvent.isCharging = isCharging
            batteryStatusEvent.batteryPct = batteryPct
            batteryStatusEvent.isLowBattery = batteryPct <= 15
            // -1 when the extra is absent.
            batteryStatusEvent.plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
        }
    }
}
