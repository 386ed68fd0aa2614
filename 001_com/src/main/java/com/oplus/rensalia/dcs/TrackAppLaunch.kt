/*
 * Reports one background app-launch event, building a fresh BgAppLaunchTrack itself. A missing
 * section or flag counts as enabled, and the default rate of 1 sends every launch. The event goes
 * through onTrack, so isReportable and the enabled and ready flags still apply.
 */
package com.oplus.rensalia.dcs

import android.util.Log
import com.oplus.rensalia.base.thread.TrackThreadScope
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.dcs.DcsTrackManager.Companion.TAG
import com.oplus.rensalia.third.dcs.data.BgAppLaunchTrack
import kotlinx.coroutines.launch

internal fun DcsTrackManager.trackAppLaunch() {
    TrackThreadScope.TRACK.launch {
        val config = config?.appLaunchConfig
        val appLaunchEnabled = config?.enabled ?: true
        if (!appLaunchEnabled) {
            LogUtil.debug(TAG, "trackAppLaunch disabled by config")
            return@launch
        }
        val sampleRate = config?.sampleRate ?: 1
        val sampleMode = config?.sampleMode ?: 0
        val trackData = BgAppLaunchTrack()
        if (shouldSample(sampleRate, sampleMode, "bg_app_custom_launch")) {
            if (LogUtil.logLevel <= Log.DEBUG) {
                Log.d("RensaLia-$TAG", "trackAppLaunch, data: ${trackData.getParams()}")
            }
            onTrack(trackData)
        } else {
            LogUtil.debug(TAG, "trackAppLaunch, data is filtered in sampling, rate: $sampleRate")
        }
    }
}
