/*
 * Runs one deferred task chosen by an integer kind, casting the untyped target and argument to the
 * types that kind expects. Kind 0 forwards a config version to each registered update listener.
 * Kind 1 adds a caller package to the current session. Kind 2 records a network chain. Any other
 * value adds a hint red dot view to a frame layout.
 */
package com.heytap.nearx.tangramconfig.impl

import android.content.Context
import com.garberex.appcompat.reddot.COUIHintRedDot
import com.garberex.appcompat.reddot.COUIRedDotFrameLayout
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo
import com.oplus.rensalia.dcs.DcsDataManager
import com.platform.usercenter.account.ams.trace.AcChainManager
import com.platform.usercenter.common.net.AcNetworkBase

// Runs one of several deferred tasks, selected by [kind].
class ConfigActionRunnable(private val target: Any, private val arg: Any, private val kind: Int) :
    Runnable {

    override fun run() {
        // A target or argument of the wrong type for the kind makes the cast in that branch throw
        // ClassCastException from run.
        when (kind) {
            0 -> {
                target as InnerConfigUpdateListener
                val configVersionInfo = arg as ConfigVersionInfo
                for (item in target.updateListeners) {
                    // Each listener is called in its own try, so a listener that throws does not
                    // stop delivery to the rest, and the error is dropped.
                    try {
                        item.onConfigUpdateAfter(configVersionInfo)
                    } catch (e: Throwable) {
                    }
                }
            }
            1 -> {
                target as DcsDataManager
                val caller = arg as String
                target.run {
                    val oldSession = currentSession
                    if (oldSession != null) {
                        // The session is persisted only when the caller is new, so an unchanged
                        // session is not rewritten. With no current session, nothing happens.
                        if (!oldSession.callerPkgList.contains(caller)) {
                            oldSession.callerPkgList.add(caller)
                            persistSession(
                                    oldSession.startTime,
                                    oldSession.duration,
                                    oldSession.callerPkgList
                            )
                        }
                    }
                }
            }
            2-> {
                target as Context
                val acGetState = arg as AcNetworkBase
                AcChainManager.recordChain(target, acGetState)
            }
            else -> {
                target as COUIRedDotFrameLayout
                val view = arg as COUIHintRedDot
                target.addView(view)
            }
        }
    }
}
