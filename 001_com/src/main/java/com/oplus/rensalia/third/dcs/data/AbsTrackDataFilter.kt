/*
 * Base for track records that must pass a caller and unit filter before reporting: subclasses
 * supply the caller package and unit id, and isReportable drops demo callers, listed callers and
 * listed unit ids, while TimeMonitor receives isMonitorThread.
 */
package com.oplus.rensalia.third.dcs.data

import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.rensalia.base.utils.TimeMonitor

abstract class AbsTrackDataFilter(isMonitorThread: Boolean) : TimeMonitor(isMonitorThread),
    ITrackData {
    companion object {
        private val blackListUnitIds: Set<Long> = setOf(
            188747786L,
            188747787L
        )
        private val blackListCallers = setOf(
            "com.oplus.ai.speech",
            "com.oplus.ai.engine",
            "com.oplus.ai.eraser",
            "com.oplus.ai.intent",
            "com.ai.caption",
            "com.oplus.ai.office",
            "com.oplus.ai.plugin",
            "com.oplus.ai.smart",
        )
    }

    abstract fun getCallerPkg(): String
    abstract fun getUnitId(): Long

    override fun isReportable(): Boolean {
        val isDemo = getCallerPkg().contains("demo", ignoreCase = true)
        // 非demo，且调用方包名未包含名单中的某一项，且unitID不在黑名单中时才上报
        val inBlackList = !isDemo &&
                blackListCallers.none {
                    getCallerPkg().contains(it, ignoreCase = true)
                } &&
                !blackListUnitIds.contains(getUnitId())
        if (!inBlackList) {
            LogUtil.debug(
                "AbsTrackDataFilter",
                "data is filtered because caller is demo or unitID in black list"
            )
        }
        return inBlackList
    }
}
