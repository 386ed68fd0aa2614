/*
 * Caches the latest event for each subscribed id and answers system-state queries from that cache.
 * When an entry is missing, it falls back to live system reads; for temperature, battery and
 * memory it also falls back when the entry is too old. Those three getters may call
 * sendRefreshEvent when they fall back, but the live value is never stored in the cache. The
 * availability checks combine these readings with configuration objects, and a null or disabled
 * config skips its check. In debug mode, temperature, battery level and available memory come from
 * system properties.
 */
package com.oplus.rensalia.dratelin

import app.event.AIEvent
import app.event.SleepStateData
import android.app.KeyguardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.PowerManager
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.NetworkUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.configuration.data.Battery
import com.oplus.rensalia.configuration.data.Charging
import com.oplus.rensalia.configuration.data.Game
import com.oplus.rensalia.configuration.data.Memory
import com.oplus.aiunit.configuration.data.OverloadApp
import com.oplus.aiunit.configuration.data.Power
import com.oplus.rensalia.configuration.data.Screen
import com.oplus.rensalia.configuration.data.Temperature
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.dratelin.data.EventId
import com.oplus.rensalia.dratelin.publisher.SleepStatePublisher
import org.koin.core.component.KoinComponent
import dratelin.event.AppSwitchEvent
import dratelin.event.BatteryEvent
import dratelin.event.GameEvent
import dratelin.event.MemoryEvent
import dratelin.event.NetworkEvent
import dratelin.event.ScreenEvent
import dratelin.event.TemperatureEvent

class SystemStateBoard(val context: Context) : EventSubscriber, SystemStateProvider, KoinComponent {
    /**
     * Written only by onEvents and never cleared. Only the temperature, battery and memory readers
     * check an entry's age; screen, app switch, game and network entries are used however old they
     * are.
     */
    private val latestEvents = HashMap<EventId, AIEvent>()

    override fun getTemperature(): Float? {
        // Debug mode returns the rensalia.virtual.temperature property, or 35 when it is unset,
        // and skips both the cache and the refresh.
        if (AppStatusOwner.isDebugMode()) {
            LogUtil.info(TAG, "getTemperature: debugMode")
            return SystemPropertiesCompat.getInt("rensalia.virtual.temperature", 35).toFloat()
        }

        var curTemperatureValue: Float? = null
        val event = latestEvents[EventId.TEMPERATURE] as? TemperatureEvent
        LogUtil.info(TAG, "getTemperature: event=$event")
        // A cached reading counts only if it is younger than DEFAULT_ENV_UPDATE_TIME (300000 ms).
        // For example, an event 299 s old is used and one 301 s old is not.
        if (event != null && System.currentTimeMillis() - event.timestamp < DEFAULT_ENV_UPDATE_TIME) {
            curTemperatureValue = event.currentTemperature
        } else {
            curTemperatureValue = Utils.getThermalStatus2()?.second

            // A refresh is requested only when the live read succeeded; a null reading is returned
            // without one.
            if (curTemperatureValue != null) {
                sendRefreshEvent(PROCESSOR_TEMPERATURE_CHANGE)
            }
        }

        return curTemperatureValue
    }

    override fun getTemperatureImmediately(): Float? {
        if (AppStatusOwner.isDebugMode()) {
            LogUtil.info(TAG, "getTemperatureImmediately: debugMode")
            return SystemPropertiesCompat.getInt("rensalia.virtual.temperature", 35).toFloat()
        }

        // Always reads live, and never consults or refreshes the cache.
        val curTemperatureValue: Float? = Utils.getThermalStatus2()?.second

        if (curTemperatureValue != null) {
            LogUtil.info(TAG, "getTemperatureImmediately: curTemperature=$curTemperatureValue")
        } else {
            LogUtil.error(TAG, "getTemperatureImmediately: temperatureStatus=null")
        }

        return curTemperatureValue
    }

    override fun getBatteryState(): Pair<Boolean, Float> {
        // Debug mode keeps the real charging flag but replaces the level with the
        // rensalia.virtual.battery property, or 95 when it is unset.
        return if (AppStatusOwner.isDebugMode()) {
            val isCharging = Utils.getBatteryStatus(context).first
            val power = SystemPropertiesCompat.getInt("rensalia.virtual.battery", 95).toFloat()
            isCharging to power
        } else {
            val event = latestEvents[EventId.BATTERY] as? BatteryEvent
            if (event != null && System.currentTimeMillis() - event.timestamp < SYSTEM_BATTERY_UPDATE_TIME) {
                event.isCharging to event.batteryPct
            } else {
                val status = Utils.getBatteryStatus(context)
                // Unlike getTemperature, this requests a refresh on every stale or missing cache
                // entry, whatever the live read returned.
                sendRefreshEvent(PROCESSOR_BATTERY_CHANGE)
                status
            }
        }
    }

    override fun isChargingAvailable(config: Charging?): Boolean {
        if (config == null || !config.enable || config.policy < 0) {
            return true
        }
        // get current charging state
        val isCharging = getBatteryState().first
        val isAvail = if (isCharging) config.chargingAvail else config.noChargingAvail
        LogUtil.info(
            "AISystemStateBoard", "isChargeStateAvailable: " +
                "avail=${isAvail} isCharging=${isCharging} " +
                "chargingAvail=${config.chargingAvail} " +
                "noChargingAvail=${config.noChargingAvail}"
        )

        return isAvail
    }

    private fun getScreenState(): Int {
        val event = latestEvents[EventId.SCREEN] as? ScreenEvent
        // Any cached screen event is used regardless of age, so the system is queried only until
        // the first screen event arrives.
        if (event != null) {
            val screenState = event.state
            LogUtil.info("AISystemStateBoard", "getScreenState: screenEvent.state=$screenState")
            return screenState
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        var screenState = 0
        // The live fallback encodes 0 for not interactive, 1 for interactive but keyguard locked,
        // and 2 for interactive and unlocked.
        if (powerManager.isInteractive) {
            if (!keyguardManager.isKeyguardLocked) {
                screenState = 2
            } else {
                screenState = 1
            }
        }
        LogUtil.info("AISystemStateBoard", "getScreenState: get system screen state=$screenState")

        return screenState
    }

    override fun isScreenAvailable(config: Screen?): Boolean {
        if (config == null || !config.enable) {
            return true
        }

        // any positive state means the screen is on
        return getScreenState().let {
            if (it > 0) config.screenOnAvail else config.screenOffAvail
        }
    }

    override fun isNetworkAvailable(): Boolean {
        return NetworkUtil.isNetworkAvailable(context)
    }

    override fun isBatteryAvailable(config: Battery?): Boolean {
        if (config == null || !config.enable) {
            return true
        }

        // The comparison is strict. For example, with minValue 20 while not charging, a 20.0 level
        // fails and 20.5 passes.
        val (isCharging, curPower) = getBatteryState()
        return if (isCharging) {
            curPower > config.minChargeValue
        } else {
            curPower > config.minValue
        }
    }

    override fun isTemperatureAvailable(config: Temperature?): Boolean {
        if (config == null || !config.enable) {
            return true
        }

        // Each of these reads can send its own refresh request when its cached event is stale.
        val currentThermal = getTemperature()
        val isCharging = getBatteryState().first
        val curMaxValue = if (isCharging) config.maxChargeValue else config.maxValue
        LogUtil.info(
            "AISystemStateBoard",
            "isTemperatureAvailable: isCharging=" +
                    "$isCharging curMaxValue=$curMaxValue currentThermal=$currentThermal"
        )
        return if (currentThermal != null) {
            // The limit is converted with toInt() before comparing, so the reading must be
            // strictly below the limit's whole part.
            currentThermal < curMaxValue.toInt()
        } else {
            // Elvis binds before <, so a missing PowerManager counts as status 0 and passes.
            // Otherwise, any thermal status below 3 passes.
            context.getSystemService(PowerManager::class.java)?.currentThermalStatus ?: 0 < 3
        }
    }

    override fun getProcessMemory(): Long {
        val event = latestEvents[EventId.MEMORY] as? MemoryEvent
        // Memory freshness is a fixed 5000 ms, much shorter than the 300000 ms battery and
        // temperature windows.
        val memory: Long = if (event != null && System.currentTimeMillis() - event.timestamp < 5000) {
            // A fresh event without process data falls back to a live read but sends no refresh
            // request.
            event.currentProcess?.pss ?: Utils.getProcessPss(context)
        } else {
            val pss = Utils.getProcessPss(context)
            sendRefreshEvent(PROCESSOR_MEMORY_CHANGE)
            pss
        }

        return memory
    }

    override fun getAvailableMemory(): Long {
        if (AppStatusOwner.isDebugMode()) {
            LogUtil.info("AISystemStateBoard", "getAvailableMemory: debugMode")
            // The property is scaled by 1024^3, and the 1024L factor keeps the product a Long. For
            // example, 8 gives 8589934592, which is above the Int range.
            return (SystemPropertiesCompat.getVirtualMemory() * 1024L * 1024 * 1024)
        }
        val event = latestEvents[EventId.MEMORY] as? MemoryEvent
        LogUtil.info("AISystemStateBoard", "getAvailableMemory: event=$event")
        val memory: Long = if (event != null && System.currentTimeMillis() - event.timestamp < 5000) {
            event.sharedMemory?.availMem ?: Utils.getAvailableMem(context)
        } else {
            val avail = Utils.getAvailableMem(context)
            sendRefreshEvent(PROCESSOR_MEMORY_CHANGE)
            avail
        }

        return memory
    }

    override fun isMemoryAvailable(config: Memory?, stage: Int): Boolean {
        if (config == null || !config.enable) {
            return true
        }

        val availMem = getAvailableMemory()
        // Converts bytes to units of 1024^3; for example, 3221225472 bytes gives 3.0.
        val availMemInGb = availMem.toDouble() / (1024 * 1024 * 1024)
        LogUtil.info(
            "AISystemStateBoard",
            "isMemoryAvailable: availMemInGb=${String.format("%.1f", availMemInGb)} stage=$stage " +
                "availLoadMem=${config.availLoadMem} availProcMem=${config.availProcMem}"
        )
        // Stage STAGE_PROCESSOR (1) uses availProcMem and any other stage uses availLoadMem. The
        // comparison below is strict, so 3.0 against a threshold of 3 fails.
        val availThreshold =
            if (stage == STAGE_PROCESSOR) config.availProcMem else config.availLoadMem

        return availMemInGb > availThreshold
    }

    override fun isSystemLoadAvailable(overload: OverloadApp?, game: Game?): Boolean {
        // Both values are read up front, even though at most one of them is used.
        val app = getForegroundApp()
        val gameMode = getGameMode()

        // The overload config takes precedence: game mode is checked only when the overload config
        // is null or disabled.
        if (overload != null && overload.enable) {
            LogUtil.debug(
                "AISystemStateBoard",
                "isSystemLoadAvailable: blackApp=$app overloadApps=${overload.blackApps}"
            )
            // app is non-null only when the last app switch event was a foreground app tagged
            // overload, as getForegroundApp decides.
            if (app != null && overload.blackApps?.contains(app) == true) {
                return false
            }
        } else if (game != null && game.enable) {
            LogUtil.debug("AISystemStateBoard", "isSystemLoadAvailable: gameMode=${gameMode.first}")
            if (gameMode.first) {
                return false
            }
        }

        return true
    }

    override fun observable(): Array<EventId> {
        // Lists every id whose cached event the getters in this class read.
        return arrayOf(
            EventId.MEMORY,
            EventId.TEMPERATURE,
            EventId.BATTERY,
            EventId.APP_SWITCH,
            EventId.GAME_MODE,
            EventId.NETWORK,
            EventId.SCREEN
        )
    }

    override fun onEvents(events: List<AIEvent>) {
        // Every event of a batch is cached; a later event replaces an earlier one of the same id,
        // and an empty list changes nothing.
        for (event in events) {
            latestEvents[event.eventId] = event

            LogUtil.debug("AISystemStateBoard", "onEvents $event")
        }

    }

    /**
     * Logs the cached event of every id, one line each.
     */
    fun outputReport() {
        LogUtil.info(TAG, "outputReport: ${latestEvents.size} events")
        latestEvents.forEach { (id, event) ->
            LogUtil.info(TAG, "outputReport: $id -> $event")
        }
    }

    companion object {
        const val TAG = "AISystemStateBoard"
        const val PROCESSOR_MEMORY_CHANGE = "ai::processor::memory_change"
        const val PROCESSOR_TEMPERATURE_CHANGE = "ai::processor::temperature_change"
        const val PROCESSOR_BATTERY_CHANGE = "ai::processor::battery_change"
        /**
         * Both freshness windows are 300000 ms, which is five minutes.
         */
        const val DEFAULT_ENV_UPDATE_TIME = 300000L
        const val SYSTEM_BATTERY_UPDATE_TIME = 300000L
        const val STAGE_PROCESSOR = 1

        // asks the processor identified by [eventId] to refresh its state
        public fun sendRefreshEvent(eventId: String) {
            // Sends an empty Bundle payload. The outcome is not checked, and callers return their
            // live value without waiting for any refreshed event.
            AIDelegate.delegate(
                Pack(Bundle()),
                Stamp("AISystemStateBoard", eventId, "ai::event::refresh_state")
            )
        }
    }

    override fun getForegroundApp(): String? {
        val event = latestEvents[EventId.APP_SWITCH] as? AppSwitchEvent
        // Returns a package only for a foreground app tagged overload; any other last switch event
        // yields null.
        if (event?.appFront == true && event.appTags?.contains("overload") == true) {
            return event.appPackage
        }
        return null
    }

    override fun getGameMode(): Pair<Boolean, String?> {
        val gameEvent = latestEvents[EventId.GAME_MODE] as? GameEvent
        // No age check is applied. Before any game event arrives, the answer is not in game mode,
        // with no package.
        if (gameEvent != null) {
            return Pair(gameEvent.mode, gameEvent.pkg)
        }

        return Pair(false, null)
    }

    override fun getNetworkType(): Int {
        val event = latestEvents[EventId.NETWORK] as? NetworkEvent
        val type = event?.networkType
        if (type != null) {
            // The cached type is reported by its enum ordinal, with no age check.
            return type.ordinal
        }

        // 0: none, 1: wifi, 2: mobile
        var networkType = 0
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Stops at the first network with a wifi or cellular transport, in allNetworks order. So a
        // cellular network listed before a wifi one yields 2.
        for (network in cm.allNetworks) {
            val nc = cm.getNetworkCapabilities(network) ?: continue
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                networkType = 1
                break
            } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                networkType = 2
                break
            }
        }
        return networkType
    }

    override fun getSleepState(): SleepStateData {
        // Read from SleepStatePublisher's companion state rather than from latestEvents, since
        // observable lists no sleep id.
        val enterTs = SleepStatePublisher.deepSleepEnterTs
        return SleepStateData(enterTs)
    }

    override fun isPowerSaveAvailable(config: Power?): Boolean {
        if (config != null && config.enable) {
            val event = latestEvents[EventId.BATTERY] as? BatteryEvent
            var isPowerSave = false
            // Uses the same five-minute battery window as getBatteryState, but sends no refresh
            // when the entry is stale.
            if (event != null && System.currentTimeMillis() - event.timestamp < SYSTEM_BATTERY_UPDATE_TIME) {
                isPowerSave = event.isPowerSave
            } else {
                val powerManager = BaseApplication.getApplication().getSystemService(PowerManager::class.java)
                // A missing PowerManager counts as not in power save, so the check passes.
                isPowerSave = powerManager?.isPowerSaveMode ?: false
            }

            if (isPowerSave) {
                return false
            }
        }
        return true
    }
}
