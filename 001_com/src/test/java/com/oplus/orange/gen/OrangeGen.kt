package com.oplus.orange.gen

import com.oplus.aiunit.core.FramePackage
import com.oplus.orange.library.IPlugin
import com.oplus.rensalia.open.framework.IAIPlugin

/**
 * A plugin unit as a plugin package hands it to the host's plugin framework, which loads its entry
 * under this generated name (the real plugins live in 002–005, which the host can't see): it
 * answers every frame.
 */
class OrangeGen(private val id: String, private val version: Int) : IAIPlugin, IPlugin {
    override fun process(framePackage: FramePackage?): Int = 0
    override fun onDestroy() {}
}
