/*
 * Turns the thermal-level broadcast into a TemperatureEvent and publishes it through the owning
 * publisher.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.rensalia.base.utils.LogUtil
import dratelin.event.TemperatureEvent

internal class TemperaturePublisherReceiver(private val publisher: TemperaturePublisher) : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
		val temperatureEvent = TemperatureEvent().apply {
			// Level and temperature come from the extras, defaulting to 0 when an extra is missing
			// or the intent is null; an integer temperature such as 42 becomes 42.0.
			thermalLevel = intent?.getIntExtra(
				"thermallevel",
				0
			) ?: 0
			currentTemperature = (intent?.getIntExtra(
				"currenttemperature",
				0
			) ?: 0).toFloat()
			// Status is read live from PowerManager, or 0 when unavailable.
			currentThermalStatus = this@TemperaturePublisherReceiver.publisher.powerManager?.currentThermalStatus ?: 0
		}
		LogUtil.info(publisher.getTag(), "onReceive $temperatureEvent")
		publisher.publishEvent(temperatureEvent)
	}
}
