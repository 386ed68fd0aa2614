/*
 * Runnable that publishes thermal state using the status level captured at construction.
 */
package com.oplus.rensalia.dratelin.publisher

class TemperatureChangeTask(private val publisher: TemperaturePublisher, private val level: Int) :
	Runnable {
	override fun run() {
		publisher.publishThermalState(level)
	}
}
