@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.oplus.aiunit.plugin.engine

import com.oplus.aisubsystem.runtime.framework.LocalAIEngine
import com.oplus.aisubsystem.runtime.framework.module.FrameworkKoinModule
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.plugin.launchPlugin
import com.oplus.orange.module.OrangeKoinModule
import com.oplus.rensalia.open.framework.IAIEngine
import com.oplus.rensalia.urt.module.UnitKoinModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * The host's plugin framework launches the engine-framework plugin, which brings up the host's local
 * AI engine and hands it the frames it gets. The engine's native side (rensalia_framework_jni) is the
 * plain stand-in ShadowJNIDispatcher, so no model runs.
 */
@RunWith(RobolectricTestRunner::class)
class EngineFrameworkPluginTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun hostLaunchesPluginWhichHandsFramesToTheHostEngine() {
        val engine = launchPlugin(
            LocalAIEngine.ENGINE_FRAMEWORK_ID.toString(), LocalAIEngine.VERSION, "engineframework.apk",
            OrangeKoinModule().collectModules() + UnitKoinModule().collectModules() + FrameworkKoinModule().collectModules(),
        ) as IAIEngine

        // A frame for an OAP unit reaches the engine dispatcher, which tags it with the unit's id.
        val frame = FramePackage().apply { setParam("package::detector_type", 990101) }
        assertEquals(0, engine.process(frame))
        assertEquals(990101, frame.getParamInt("package::oap_id"))
    }
}
