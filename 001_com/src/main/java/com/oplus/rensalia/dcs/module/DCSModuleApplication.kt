/*
 * When the app is created, a coroutine on the default thread scope sets up tracking and then
 * starts data collection. It enables the track manager and reads the privacy flag into its ready
 * field. It initializes OplusTrack only when that flag is true. In the main process, it then
 * starts the data manager once by posting work to its handler. Both managers are injected lazily
 * and resolved inside the coroutine, not when this class is constructed.
 */
package com.oplus.rensalia.dcs.module

import android.app.Application
import com.oplus.rensalia.base.AppModule
import com.oplus.rensalia.base.compat.SwitchCompat
import com.oplus.rensalia.base.thread.DefaultThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.ProcessUtil
import com.oplus.rensalia.dcs.DcsDataManager
import com.oplus.rensalia.dcs.DcsTrackManager
import com.oplus.statistics.OplusTrack
import kotlinx.coroutines.launch
import org.koin.core.component.inject

//data statistical module
class DCSModuleApplication : AppModule {
    /**
     * With synchronized lazy initialization, threads reading this at the same time get one
     * resolved instance.
     */
    private val trackManager: Lazy<DcsTrackManager> = inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)
    private val dataManager: Lazy<DcsDataManager> = inject(mode = LazyThreadSafetyMode.SYNCHRONIZED)

    override fun onAppCreate(application: Application) {
        DefaultThreadScope.DEFAULT.launch {
            LogUtil.debug(TAG, STR_ON_APP_CREATE)
            val tracker = trackManager.value
            tracker.enabled = true
            // If the setting is absent, it counts as agreed, because the default is true.
            tracker.ready =
                SwitchCompat.getSettingsStore().getBoolean("ai::settings::user_privacy_agreed", true)
            LogUtil.i(
                "DcsTrackManager",
                "init: isEnabled=${tracker.enabled}, isPrivacyEnabled=${tracker.ready}"
            )
            if (tracker.ready) {
                OplusTrack.init(tracker.context)
            }
            val data = dataManager.value
            // Other processes skip the start and leave started false.
            if (!ProcessUtil.isMainProcess()) {
                LogUtil.warn("DcsDataManager", "start: not main process")
            } else if (!data.started.compareAndSet(false, true)) {
                LogUtil.i("DcsDataManager", "start: already started")
            } else {
                // Both tasks use the same handler, and onStarted is posted first, without delay.
                data.handler().post { data.onStarted() }
                // second run five minutes after start
                data.handler().postDelayed({ data.onDelayedStart() }, 300000L)
            }
        }
    }

    companion object {
        const val TAG = "StatisticalModuleApplication"
        private const val STR_ON_APP_CREATE = "onAppCreate"
    }
}
