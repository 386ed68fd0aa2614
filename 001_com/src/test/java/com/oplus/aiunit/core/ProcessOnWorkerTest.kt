package com.oplus.aiunit.core

import com.oplus.aiunit.waitFor
import app.unit.schedule.IUnitManager
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.schedule.runtime.ProcessConfigManager
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess79
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatsLog

/**
 * A client app binds RensaLiaService and calls process for a detect that a unit config routes to an
 * installed unit. The task goes through the scheduler to the runtime manager, which binds the
 * worker service the config assigns; Android's binding is played by handing the program the real
 * worker's binder. The worker drives the unit (an OAP unit, run by the engine framework) through the
 * unit runtime, hands the frame to the engine, and the frame comes back to the client through the
 * inference callback.
 *
 * The engine's native side (rensalia_framework_jni) is a plain stand-in (ShadowJNIDispatcher): no
 * model runs, so the frame comes back with the code the drive step left in it.
 */
@RunWith(RobolectricTestRunner::class)
class ProcessOnWorkerTest {

    companion object {
        private const val DETECT = "test_worker_detect"
        private const val UNIT_NAME = "test_worker_unit"
        private const val UNIT_ID = 990101
        private const val CONFIG_UUID = "test-worker-config"
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    @Test
    fun processReachesTheEngineOnTheWorkerAndAnswersTheClient() {
        val support = WorkerTestSupport(app, DETECT)
        awaitStart()
        support.publishUnit("""{"unitName":"$UNIT_NAME","unitId":$UNIT_ID,"detectName":"$DETECT","unitType":"OAP","unitVersion":1}""")
        support.installUnit(UNIT_ID, support.oapZip(UNIT_NAME), UnitType.OAP.value)
        assertEquals(ServiceProcess79::class.java, ProcessConfigManager.getInstance().resolveProcessClass(UNIT_NAME))
        support.bindWorker(UNIT_NAME)
        support.bindClient()

        val frame = support.process(CONFIG_UUID)

        assertEquals(ErrorCode.kErrorNone.value(), frame.getParamInt("package::error_code"))
        // The client's frame reached the engine dispatcher on the worker, tagged with the unit's id.
        assertEquals(UNIT_ID, frame.getParamInt("package::oap_id"))
        // The worker's runtime is the one bound from ServiceProcess79, and it runs the unit.
        val runtime = GlobalContext.get().get<AIRuntimeManager>().aiRuntimeMap[ServiceProcess79::class.java.name]!!
        assertEquals(setOf(UNIT_NAME), runtime.getRunningOaps().map { it.oapName }.toSet())
        assertTrue(GlobalContext.get().get<IUnitManager>().isUnitRunning(UNIT_ID))
        // The drive's quality data (the unit-running atom, before and after the drive) is written
        // to statsd through the statistics module's reporter.
        assertTrue(waitFor { ShadowStatsLog.getStatsLogs().count { it.atomId() == 100266 } >= 2 })
    }
}
