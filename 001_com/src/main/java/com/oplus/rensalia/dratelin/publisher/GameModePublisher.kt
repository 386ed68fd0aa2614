/*
 * Watches the global setting "debug_gamemode_value" and publishes a GameEvent carrying the
 * game-mode flag and the package read from "debug_gamemode_savegame". It publishes after each
 * change of that setting, and once after registration. The observer runs on AIHandlerThread's
 * handler. Failures while registering or reading settings are logged rather than thrown.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.Settings
import com.oplus.rensalia.base.thread.AIHandlerThread
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dratelin.AbsPublisher
import dratelin.event.GameEvent

class GameModePublisher(private val context: Context) : AbsPublisher() {
	companion object {
		const val NAME = "GameModePublisher"
	}

	override fun getName2(): String = NAME

	private val observer = object : ContentObserver(AIHandlerThread.handler) {
		// The URI form re-reads both settings. The URI is ignored because only one setting is
		// observed, and the one-argument form below only logs.
		override fun onChange(selfChange: Boolean, uri: Uri?) {
			onGameChange()
		}

		override fun onChange(selfChange: Boolean) {
			LogUtil.debug(NAME, "onChange $selfChange")
		}
	}

	override fun onRegister() {
		super.onRegister()
		kotlin.runCatching {
			val uri = Settings.Global.getUriFor("debug_gamemode_value")
			context.contentResolver.registerContentObserver(uri, false, observer)
			// Queued with zero delay so the current state is published once, even if the setting
			// never changes.
			postDelayed({ onGameChange() }, 0)
		}.onFailure {
			LogUtil.error(NAME, "onRegister err. ${it.message}")
		}
	}

	fun onGameChange() {
		kotlin.runCatching {
			// Only the exact string "1" counts as on; null or any other value publishes mode
			// false.
			val gameOn = Settings.Global.getString(context.contentResolver, "debug_gamemode_value") == "1"
			val pkg = Settings.Global.getString(context.contentResolver, "debug_gamemode_savegame")
			publishEvent(GameEvent().apply {
				mode = gameOn
				// A null package setting is published as an empty package name.
				this.pkg = pkg ?: ""
			})
			LogUtil.info(NAME, "onGameChange gameOn = $gameOn package = $pkg")
		}.onFailure {
			LogUtil.error(NAME, "onGameChange err. ${it.message}")
		}
	}
}
