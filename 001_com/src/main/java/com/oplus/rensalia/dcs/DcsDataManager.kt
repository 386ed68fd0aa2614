/*
 * Collects usage-duration tracks for units, caller bindings and the app's own running session, and
 * reports them through the injected TrackDataSink. Each RunningConfigListener callback checks or
 * trims its input on the calling thread, then posts the real work to a handler bound to a
 * background HandlerThread, so the maps and the current session are changed from that one thread.
 * The app session is started at most once per instance in onConfigCleared, which first uploads any
 * session stored by an earlier process. After that, a five-minute heartbeat writes the live
 * session to the "common" key-value store.
 */
package com.oplus.rensalia.dcs

import android.content.Context
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.Process
import android.util.Log
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.rensalia.dcs.collector.UnitStorageCollector
import com.oplus.rensalia.third.dcs.data.AppRunningDurationTrack
import com.oplus.rensalia.third.dcs.data.CallerBindDurationTrack
import com.oplus.rensalia.third.dcs.data.UnitRunningDurationTrack
import com.oplus.okvrw.OKVRW
import com.oplus.okvrw.base.KeyValueStore
import dcs.handler.DcsMessageHandler
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import tracking.RunningConfigListener
import tracking.TrackDataSink
import java.util.concurrent.atomic.AtomicBoolean

class DcsDataManager : KoinComponent, RunningConfigListener {

    private val contextLazy: Lazy<Context> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        inject<Context>().value
    }

    private val sessionStoreLazy: Lazy<TrackDataSink> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        inject<TrackDataSink>().value
    }

    /**
     * The background thread is started on first use of handler(), so it does not exist until a
     * callback needs it.
     */
    private val looperLazy = lazy {
        HandlerThread("dcs_data_thread", Process.THREAD_PRIORITY_BACKGROUND).apply { start() }.looper
    }
    private val handlerLazy = lazy {
        NoOpHandler(looperLazy.value)
    }
    private val commonStorageLazy = lazy { OKVRW.getRW("common") }

    /**
     * Guards onConfigCleared so the session is created and the heartbeat chain scheduled at most
     * once; nothing here sets it back to false.
     */
    private val running = AtomicBoolean(false)

    /**
     * Set once by DCSModuleApplication when the main process starts this manager.
     */
    val started = AtomicBoolean(false)

    fun commonStorage(): KeyValueStore = commonStorageLazy.value
    fun sessionStore(): TrackDataSink = sessionStoreLazy.value
    internal fun handler(): DcsMessageHandler = handlerLazy.value

    /**
     * Open unit runs keyed by unit name, in insertion order; a plain map, read and written in this
     * code only from tasks posted to handler().
     */
    val runningUnits = LinkedHashMap<String, UnitRunningDurationTrack>()

    companion object {
        private const val TAG = "DcsDataManager"
        private const val HEARTBEAT_INTERVAL_MS = 5 * 60 * 1000L
        private const val KEY_APP_RUNNING_START_TS = "app_running_start_ts"
        private const val KEY_APP_RUNNING_DURATION_MS = "app_running_duration_ms"
        private const val KEY_APP_RUNNING_CALLER_PKGS = "app_running_caller_pkgs"
    }

    override fun onConfigLoaded(
        info: UnitRunningConfig,
        callers: ArrayList<String>
    ) {
        // A null unit name becomes empty and is ignored. Loading the same unit twice replaces the
        // earlier track without stopping or reporting it.
        handler().post {
            val unitName = info.unitName ?: ""
            if (unitName.isNotEmpty()) {
                if (LogUtil.logLevel <= Log.INFO) {
                    Log.i("RensaLia-$TAG", "notifyUnitCreated: $unitName, callers: $callers")
                }
                val duration = UnitRunningDurationTrack(unitName)
                duration.callPackages.addAll(callers)
                duration.start()
                runningUnits[unitName] = duration
            }
        }
    }

    override fun onConfigRemoved(unitName: String?) {
        // Null or blank names are dropped before posting; with no current session the posted block
        // does nothing.
        val key = unitName?.trim().orEmpty()
        if (key.isEmpty()) return
        handler().post {
            // Record the caller on the current app running session
            val callerPkgs = this.currentSession?.callerPkgList ?: return@post
            // The caller list is kept free of duplicates, so repeating the same name adds it once.
            if (!callerPkgs.contains(key)) {
                callerPkgs.add(key)
            }
        }
    }

    override fun onConfigCleared() {
        handler().post {
            // Only the first call passes. The stored previous session is uploaded and cleared
            // before the new one exists, so the heartbeat cannot overwrite those keys first.
            if (this.running.compareAndSet(false, true)) {
                this.uploadLastSession()
                this.currentSession = AppRunningDurationTrack()
                handler().postDelayed(heartbeatTask, HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    override fun onConfigError(message: String?) {
        val key = message?.trim().orEmpty()
        if (key.isEmpty()) return
        // Task type 0 of MultiDispatchRunnable opens a CallerBindDurationTrack for this key unless
        // one is already open.
        handler().post(MultiDispatchRunnable(this, key, 0))
    }

    override fun onConfigUpdated(
        info: UnitRunningConfig,
        callers: ArrayList<String>
    ) {
        // Task type 0 ends the unit's run: its track is removed from runningUnits, stopped and
        // reported.
        handler().post(DcsDispatchRunnable(info, 0, this, callers))
    }

    override fun onConfigStale(message: String?) {
        val key = message?.trim().orEmpty()
        if (key.isEmpty()) return
        handler().post {
            // Only an open caller session is closed and reported; an unknown key leaves the map
            // and the sink untouched.
            this.callerSessions.remove(key)?.let {
                it.stop()
                sessionStore().trackCallerBindDuration(it)
            }
        }
    }

    @Volatile
    var currentSession: AppRunningDurationTrack? = null

    /**
     * Open caller bind tracks keyed by the trimmed string; added by MultiDispatchRunnable task 0
     * and removed in onConfigStale.
     */
    val callerSessions = LinkedHashMap<String, CallerBindDurationTrack>()

    // Periodically persists the current app running session so it survives a process death
    private val heartbeatTask = object : Runnable {
        override fun run() {
            runCatching {
                // With no current session nothing is written, but the next beat is still scheduled
                // below.
                val session = currentSession ?: return@runCatching
                session.time()
                persistSession(session.startTime, session.duration, session.callerPkgList)
            }.onFailure { throwable ->
                LogUtil.e(TAG, "heartbeat err: ${throwable.message}")
            }
            // The reschedule sits outside runCatching, so a failed write still keeps the heartbeat
            // going every 300,000 ms and the chain never stops once started.
            handler().postDelayed(this, HEARTBEAT_INTERVAL_MS)
        }
    }

    /**
     * processMessage ignores every message; only runnables posted to this handler do any work.
     */
    private class NoOpHandler(looper: Looper) : DcsMessageHandler(looper) {
        override fun processMessage(msg: Message) {
            // no-op
        }
    }

    /**
     * First run after start, on dcs_data_thread: reports the app launch.
     */
    fun onStarted() {
        (sessionStore() as? DcsTrackManager)?.trackAppLaunch()
    }

    /**
     * Runs five minutes after start, on dcs_data_thread: reports the storage used by units.
     */
    fun onDelayedStart() {
        // Runs the storage collection on the calling thread, using the injected Context.
        sessionStore().trackUnitStorage(UnitStorageCollector(contextLazy.value).collectStorage())
    }

    fun persistSession(startTs: Long, durationMs: Long, callerPkgList: List<String>) {
        commonStorage().putLong(KEY_APP_RUNNING_START_TS, startTs)
        commonStorage().putLong(KEY_APP_RUNNING_DURATION_MS, durationMs)
        // Each call overwrites all three keys. Blank callers are dropped before joining, so ["a",
        // " ", "b"] is stored as "a,b".
        commonStorage().putString(KEY_APP_RUNNING_CALLER_PKGS, callerPkgList.filter { it.isNotBlank() }.joinToString(","))
    }

    fun uploadLastSession() {
        // -1 marks that nothing is stored, and a missing key also reads as -1.
        val startTs = commonStorage().getLong(KEY_APP_RUNNING_START_TS, -1L)
        val durationMs = commonStorage().getLong(KEY_APP_RUNNING_DURATION_MS, -1L)
        val callers = commonStorage().getString(KEY_APP_RUNNING_CALLER_PKGS, "") ?: ""
        if (LogUtil.logLevel <= Log.INFO) {
            Log.i("RensaLia-$TAG", "uploadLastSession startTs=$startTs, durationMs=$durationMs, callers=$callers")
        }
        // Uploads only when both values are positive, e.g. start 1000 and duration 300000, then
        // resets all three keys so the same session is not reported twice. A zero or -1 value
        // leaves the stored data untouched.
        if (startTs > 0L && durationMs > 0L) {
            val duration = AppRunningDurationTrack().apply {
                startTimeOverride = startTs
                durationOverride = durationMs
                callerPkgsJoined = callers
            }
            sessionStore().trackAppRunningDuration(duration)
            commonStorage().putLong(KEY_APP_RUNNING_START_TS, -1L)
            commonStorage().putLong(KEY_APP_RUNNING_DURATION_MS, -1L)
            commonStorage().putString(KEY_APP_RUNNING_CALLER_PKGS, "")
        }
    }
}
