/*
 * Registers this app with the push service when the publisher's onRegister runs. It does so at
 * most once per instance, and only when the process reports more than 500 MB of available memory.
 * A system property picks between debug and release credentials, and OPushCallback receives the
 * results.
 */
package app.push

import android.content.Context
import com.heytap.msp.push.HeytapPushManager
import com.oplus.rensalia.base.compat.SystemPropertiesCompat
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.Utils
import com.oplus.rensalia.dratelin.AbsPublisher

class OPushPublisher(private val context: Context) : AbsPublisher() {

    /**
     * Set only after the register call returns and never reset, so later onRegister calls on this
     * instance skip registration.
     */
    var registered = false

    companion object {
        const val TAG = "OPushPublisher"
    }

    override fun onRegister() {
        super.onRegister()
        val isOPushDebug = SystemPropertiesCompat.getBoolean("aisubsystem.opush.test")
        LogUtil.info(TAG, "onRegister:isOPushDebug:$isOPushDebug")
        val memInfo = Utils.getMemInfoByProc()
        // If no memory info is returned, availMem counts as 0 and registration is skipped.
        // 524288000 is 500 × 1024 × 1024 bytes, so 400 MB of available memory takes the logging
        // branch.
        val availMem = memInfo?.availMem ?: 0L
        // Register once, and only when more than 500 MB of memory is available
        if (!registered && availMem > 524288000L) {
            val appID = if (isOPushDebug) {
                "DEBUG_APP_KEY_PLACEHOLDER"
            } else {
                "APP_KEY_PLACEHOLDER"
            }
            val appKey = if (isOPushDebug) {
                "DEBUG_APP_SECRET_PLACEHOLDER"
            } else {
                "APP_SECRET_PLACEHOLDER"
            }
            val callback = OPushCallback()
            HeytapPushManager.register(context, appID, appKey, callback)
            registered = true
        } else {
            LogUtil.info(TAG, "isRegistered: $registered, memory: $availMem, MEMORY_LIMIT: 524288000, skip register")
        }
    }

    /**
     * The TAG constant is also used as this publisher's name.
     */
    override fun getName2(): String {
        return TAG
    }
}
