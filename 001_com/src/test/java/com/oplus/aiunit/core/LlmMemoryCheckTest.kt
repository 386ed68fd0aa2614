package com.oplus.aiunit.core

import android.app.ActivityManager
import com.oplus.aiunit.core.protocol.common.ErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A client runs an on-device LLM unit whose config turns its memory check on: before each step the
 * unit asks the engine how much memory it needs (JNIUnit.nativeMemoryNeed, whose native side is the
 * plain stand-in ShadowJNIUnit: no estimate, so the unit's base memory rule decides).
 */
@RunWith(RobolectricTestRunner::class)
class LlmMemoryCheckTest {

    @After
    fun stop() = stopKoin()

    @Test
    fun anOnDeviceLlmUnitPassesItsMemoryCheckAndRuns() {
        val app = RuntimeEnvironment.getApplication()
        val support = WorkerTestSupport(app, "test_llm_detect")
        // The device has 8 GB free, so the unit's base memory rule lets it run.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 8L shl 30; totalMem = 12L shl 30 })

        val frame = support.runOapUnit(990501, "test_llm_unit", "test-llm-config", ""","isLLM":true,"runningInfo":{"memory":{"enable":true}}""")

        assertEquals(ErrorCode.kErrorNone.value(), frame.getParamInt("package::error_code"))
        assertEquals(990501, frame.getParamInt("package::oap_id"))
    }
}
