/*
 * Contract of an engine that processes a FramePackage and reports quality and native memory needs;
 * attach and detach default to returning 0.
 */
package com.oplus.rensalia.open.framework

import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage

interface IAIEngine {

    fun process(framePackage: FramePackage): Int

    fun attach(configPackage: ConfigPackage): Int {
        return 0
    }

    fun detach(configUuid: String): Int {
        return 0
    }

    fun collectOnceQuality(callPkg: String): String

    fun nativeMemoryNeed(detectorId: Int): Long
}
