/*
 * Publishes MemoryEvent snapshots of system memory, shared memory, and this process's name, pid
 * and PSS. Snapshots are sent when ComponentCallbacks2 reports memory pressure or when the
 * delegate pipeline sends the refresh event. Registration hooks into both the context's component
 * callbacks and AIDelegate. At trim levels from TRIM_MEMORY_BACKGROUND upward it also calls
 * IUnitManager.initialize and native memory collection, each guarded separately so a failure in
 * one does not skip the other.
 */
package com.oplus.rensalia.dratelin.publisher

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.os.Process
import com.oplus.aisubsystem.runtime.framework.jni.JNIDispatcher
import com.oplus.aisubsystem.runtime.framework.jni.JNIMain
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.delegate.AIDelegate
import com.oplus.rensalia.delegate.DelegateProcessor
import com.oplus.rensalia.delegate.Pack
import com.oplus.rensalia.delegate.Stamp
import com.oplus.rensalia.dratelin.AbsPublisher
import app.unit.schedule.IUnitManager
import dratelin.event.MemoryEvent
import dratelin.event.ProcessMemory
import tracking.TrackDataSink
import org.koin.core.component.get

class MemoryPublisher(val context: Context) : AbsPublisher(), ComponentCallbacks2, DelegateProcessor {
	companion object {
		const val NAME = "ai::processor::memory_change"
	}

	override fun getName2(): String = "MemoryPublisher"

	/**
	 * Processor name for the delegate pipeline; it differs from the publisher name returned by
	 * getName2.
	 */
	override val name: String
		get() = NAME

	override fun onRegister() {
		super.onRegister()
		context.registerComponentCallbacks(this)
		AIDelegate.addProcessor(this)
	}

	/**
	 * Publishes first, then queues a MemoryTrackTask on the TrackDataSink from Koin. Nothing here
	 * is wrapped in runCatching, so errors reach the caller.
	 */
	fun handleMemoryTask() {
		val memoryEvent = MemoryEvent().apply {
			systemMemory = Utils.getMemInfo(context)
			sharedMemory = Utils.getMemInfoByProc()
			currentProcess = ProcessMemory(
				Process.myProcessName(),
				Process.myPid(),
				Utils.getProcessPss(context)
			)
		}
		publishEvent(memoryEvent)
		get<TrackDataSink>().onLazyTrack(MemoryTrackTask(this))
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		LogUtil.debug(getTag(), "onConfigurationChanged $newConfig")
	}

	override fun onLowMemory() {
		LogUtil.warn(getTag(), "onLowMemory")
		handleMemoryTask()

	}

	override fun onTrimMemory(level: Int) {
		LogUtil.warn(getTag(), "onTrimMemory $level")
		handleMemoryTask()
		// TRIM_MEMORY_BACKGROUND is 40, so MODERATE (60) and COMPLETE (80) also release resources,
		// while RUNNING_CRITICAL (15) or UI_HIDDEN (20) only publish.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
			kotlin.runCatching {
				LogUtil.info(getTag(), "onTrimMemory:releaseIdlePlugins")
				get<IUnitManager>().initialize()
			}.onFailure {
				LogUtil.error(getTag(), "releaseIdlePlugins failed. ${it.message}")
			}
			kotlin.runCatching {
				LogUtil.info(getTag(), "onTrimMemory:collectByMemory")
				// The native setup is invoked before every collection call.
				JNIMain.setupJni()
				JNIDispatcher.collectByMemory()
			}.onFailure {
				LogUtil.error(getTag(), "native collectByMemory failed. ${it.message}")
			}
		}
	}

	/**
	 * Ignores the incoming pack and always answers with a fresh empty Pack.
	 */
	override fun process(pack: Pack, stamp: Stamp): Pack {
		if (stamp.event == "ai::event::refresh_state") {
			handleMemoryTask()
		}
		return Pack(Bundle())
	}
}
