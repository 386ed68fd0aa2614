/*
 * Publishes TemperatureEvents that combine the helper's thermal level and temperature with a
 * thermal status. Three sources trigger it: the non-exported thermal-level broadcast handled by
 * TemperaturePublisherReceiver, PowerManager status callbacks, and the delegate refresh event.
 * Registration also queues one initial publish. Callbacks and refreshes are posted rather than run
 * inline.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.PowerManager
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.dratelin.AbsPublisher
import com.oplus.util.OplusHoraeThermalHelper
import dratelin.event.TemperatureEvent

class TemperaturePublisher(private val context: Context) : AbsPublisher(), PowerManager.OnThermalStatusChangedListener,
	DelegateProcessor {
	companion object {
		const val NAME = "ai::processor::temperature_change"
	}

	override fun getName2(): String = "TemperaturePublisher"
	override val name: String
		get() = NAME

	/**
	 * Nullable. When it is absent no status listener is added and the status falls back to 0; it
	 * is internal so the receiver can read it.
	 */
	internal val powerManager: PowerManager? = context.getSystemService(PowerManager::class.java)

	override fun onRegister() {
		super.onRegister()
		AIDelegate.addProcessor(this)
		context.registerReceiver(
			receiver,
			IntentFilter("oplus.intent.action.THERMAL_LEVEL_CHANGE"),
			Context.RECEIVER_NOT_EXPORTED
		)
		powerManager?.addThermalStatusListener(this)
		postDelayed({ publishThermalState() }, 0)
	}

	/**
	 * A status from the listener wins over a live query. For example, a callback with 3 publishes
	 * 3 whatever PowerManager now reports, and with no argument and no PowerManager the status is
	 * 0.
	 */
	fun publishThermalState(threadStatus: Int? = null) {
		val temperatureEvent = TemperatureEvent().apply {
			thermalLevel = OplusHoraeThermalHelper.getInstance().thermalStatus
			currentTemperature = OplusHoraeThermalHelper.getInstance().currentThermal.toFloat()
			currentThermalStatus = threadStatus ?: powerManager?.currentThermalStatus ?: 0
		}
		LogUtil.info(getTag(), "omTemperatureChange $temperatureEvent")
		publishEvent(temperatureEvent)
	}

	/**
	 * Lazy, so the same receiver instance is created once and reused.
	 */
	private val receiver: BroadcastReceiver by lazy { TemperaturePublisherReceiver(this) }

	override fun onThermalStatusChanged(status: Int) {
		postDelayed(TemperatureChangeTask(this, status), 0)
	}

	override fun process(pack: Pack, stamp: Stamp): Pack {
		if (stamp.event == "ai::event::refresh_state") {
			postDelayed({ publishThermalState() }, 0)
		}
		return Pack(Bundle())
	}
}
