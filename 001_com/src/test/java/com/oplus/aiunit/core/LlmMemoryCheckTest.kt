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
        support.awaitStart()
        // The device has 8 GB free, so the unit's base memory rule lets it run.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 8L shl 30; totalMem = 12L shl 30 })
        support.publishUnit("""{"unitName":"test_llm_unit","unitId":990501,"detectName":"test_llm_detect","unitType":"OAP","unitVersion":1,"isLLM":true,"runningInfo":{"memory":{"enable":true}}}""")
        support.installUnit(990501, support.oapZip("test_llm_unit"), "OAP")
        support.bindWorker("test_llm_unit")
        support.bindClient()

        val frame = support.process("test-llm-config")

        assertEquals(ErrorCode.kErrorNone.value(), frame.getParamInt("package::error_code"))
        assertEquals(990501, frame.getParamInt("package::oap_id"))
    }
}
