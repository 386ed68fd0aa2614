/*
 * Contract of a plugin that processes a nullable FramePackage; attach and detach default to
 * returning 0.
 */
package com.oplus.rensalia.open.framework

import com.oplus.aiunit.core.ConfigPackage
import com.oplus.aiunit.core.FramePackage

interface IAIPlugin {
    fun process(framePackage: FramePackage?): Int
    fun attach(configPackage: ConfigPackage): Int {
        return 0
    }

    fun detach(configUuid: String): Int {
        return 0
    }
}
