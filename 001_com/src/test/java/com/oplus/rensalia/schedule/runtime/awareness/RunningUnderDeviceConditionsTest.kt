package com.oplus.rensalia.schedule.runtime.awareness

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.oplus.aiunit.core.ParamPackage
import com.oplus.aiunit.schedule.data.OapTaskConfig
import com.oplus.aiunit.schedule.data.OapTaskInfo
import com.oplus.aiunit.schedule.runtime.AIRuntime
import com.oplus.rensalia.configuration.data.RunningInfo
import com.oplus.rensalia.configuration.data.Temperature
import com.oplus.rensalia.configuration.data.UnitRunningConfig
import com.oplus.aiunit.waitFor
import com.oplus.rensalia.dratelin.awaitReceiver
import com.oplus.rensalia.dratelin.thermalIntent
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess0
import com.oplus.rensalia.schedule.service.IServiceProcess
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schedule.suspend.SuspendController

/**
 * A unit running in a worker under the started program (App from the manifest): when the device
 * passes its RunningInfo temperature limit, the program suspends it through the worker's binder.
 */
@RunWith(RobolectricTestRunner::class)
class RunningUnderDeviceConditionsTest {

    /** The worker process's binder as the host sees it; it accepts every task. */
    private class FakeWorker : IServiceProcess.Stub() {
        val suspended = CopyOnWriteArrayList<Pair<String, Int>>()
        override fun executeTaskAsync(oapTaskConfig: OapTaskConfig?) = true
        override fun getServicePid() = android.os.Process.myPid()
        override fun getSubProcMemUsageInMb() = 0L
        override fun notifyProcState(i: Int, bundle: Bundle?) {}
        override fun onClientChange(str: String?, i: Int) {}
        override fun suspendOap(str: String, i: Int) {
            suspended += str to i
        }
    }

    private val context: Application get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = stopKoin()

    private fun runOnWorker(worker: FakeWorker, serviceClassName: String, detectName: String, runningInfo: RunningInfo?) {
        val runtime = AIRuntime(worker, serviceClassName, "worker", Handler(Looper.getMainLooper()))
        val config = UnitRunningConfig(
            publishVersion = 1, unitId = 123, unitName = "oap_test", unitType = "local",
            detectName = detectName, priority = 0, isLocalLLM = false, runningInfo = runningInfo,
            isPlugin = false, isCloud = false, isCloudApi = false, isLocal = true,
            isSupport = true, isInternetNecessary = false
        )
        runtime.executeTask(OapTaskInfo("worker", "client", config, ParamPackage(), "run"))
    }

    @Test
    fun temperaturePastUnitLimitSuspendsItThroughWorkerBinder() {
        val worker = FakeWorker()
        runOnWorker(worker, "worker", "detect_test", RunningInfo(temperature = Temperature(true, 45f, 45f, 2)))
        // The temperature publisher registers on the event thread.
        awaitReceiver("oplus.intent.action.THERMAL_LEVEL_CHANGE")

        // Below the limit first: events run in order on one thread, so only the second one acts.
        context.sendBroadcast(thermalIntent(40))
        context.sendBroadcast(thermalIntent(50))
        waitFor { worker.suspended.isNotEmpty() }

        assertEquals(listOf("123" to 2), worker.suspended.toList())
        assertEquals(listOf("oap_test"), SuspendController.suspendingOaps.map { it.oapName })
    }

    @Test
    fun screenOffDuringAllowedApiTaskPutsItsWorkerInForeground() {
        // A normal permission the manifest declares is granted at install.
        shadowOf(context).grantPermissions("android.permission.FOREGROUND_SERVICE")
        runOnWorker(FakeWorker(), ServiceProcess0::class.java.name, "ai_omni", null)
        awaitReceiver(Intent.ACTION_SCREEN_OFF)

        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The doze monitor asks the worker's service to go to the foreground.
        var start: Intent? = null
        waitFor {
            start = start ?: generateSequence { shadowOf(context).nextStartedService }
                .firstOrNull { it.getBooleanExtra("key_is_foreground", false) }
            start != null
        }
        val service = Robolectric.buildService(ServiceProcess0::class.java, start).create().startCommand(0, 1).get()

        assertEquals(ServiceProcess0::class.java.name, start!!.component!!.className)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals(3, service.foregroundState)
    }
}
