/*
 * Reacts to a delivered broadcast by marking the app booted and scheduling the route-update job.
 */
package com.oplus.rensalia.component

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oplus.rensalia.base.AppStatusOwner
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.job.AIJob
import com.oplus.rensalia.base.utils.LogUtil

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "BootReceiver"
    }

    /**
     * The action is never checked, so any broadcast reaching this receiver triggers both steps; a
     * null intent just logs null.
     */
    override fun onReceive(ctx: Context?, intent: Intent?) {
        LogUtil.d(TAG, "onReceive: ${intent?.action}")
        AppStatusOwner.setBooted(true)
        AIJob.getInstance(BaseApplication.getApp()).scheduleUpdateRouteJob(120000)
    }
}
