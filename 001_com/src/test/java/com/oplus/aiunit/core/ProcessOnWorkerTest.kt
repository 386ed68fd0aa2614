package com.oplus.aiunit.core

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import app.unit.schedule.UnitManager2
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.schedule.runtime.AIRuntimeManager
import com.oplus.rensalia.base.thread.AIHandlerThread
import com.oplus.rensalia.configuration.data.UnitType
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.core.RensaLiaService
import com.oplus.rensalia.schedule.runtime.ProcessConfigManager
import com.oplus.rensalia.schedule.runtime.service.ServiceProcess79
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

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

    private fun callerParams() = ParamPackage().apply {
        setParam("package::package_name", app.packageName)
        setParam("package::client_package_name", app.packageName)
        setParam("package::auth_style", "0")
        setParam("package::sdk_version", 200)
        setParam("package::sdk_version_name", "2.0.0")
        setParam("package::start_time", "0")
        setParam("package::cost_time", "0")
        setParam("package::unit_name", DETECT)
    }

    /** The unit's config, written off the main thread as a config update writes it. */
    private fun publishUnit() = Thread {
        UnitRouter.getInstance(app).localStore.mergeConfigShallow(ConfigParser.createFromJsonStr(
            """{"unitName":"$UNIT_NAME","unitId":$UNIT_ID,"detectName":"$DETECT","unitType":"OAP","unitVersion":1}"""
        )!!)
    }.apply { start(); join() }

    /** The unit's package, installed through the unit runtime as the download task hands it over. */
    private fun installUnit() {
        val zip = File(app.cacheDir, "$UNIT_NAME.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("model.bin")); it.write("model weights".toByteArray()); it.closeEntry()
        }
        var code = -1
        Thread {
            code = GlobalContext.get().get<UnitManager2>().installUnit(UNIT_ID.toString(), 1, zip, UnitType.OAP.value)
        }.apply { start(); join() }
        assertEquals(0, code)
    }

    @Test
    fun processReachesTheEngineOnTheWorkerAndAnswersTheClient() {
        // The App posts the unit config's start-up work (router load, Orange init) to this thread.
        val started = CountDownLatch(1)
        AIHandlerThread.handler.post { started.countDown() }
        assertTrue(started.await(60, TimeUnit.SECONDS))
        publishUnit()
        installUnit()

        // Android's side of the worker binding: the worker service the program binds for this unit.
        val workerClass = ProcessConfigManager.getInstance().resolveProcessClass(UNIT_NAME)
        assertEquals(ServiceProcess79::class.java, workerClass)
        val workerIntent = Intent(app, ServiceProcess79::class.java)
        val worker = Robolectric.buildService(ServiceProcess79::class.java, workerIntent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            workerIntent, ComponentName(app, ServiceProcess79::class.java), worker.onBind(workerIntent)
        )

        // The client app: binds the AI service, authorizes holding the permission it needs.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        shadowOf(app).grantPermissions(Process.myPid(), Process.myUid(), "oplus.permission.OPLUS_COMPONENT_SAFE")
        val service = IService.Stub.asInterface(
            Robolectric.buildService(RensaLiaService::class.java).create().get().onBind(Intent())
        )
        assertEquals(ErrorCode.kErrorNone.value(), service.authorize(callerParams()))

        // The client's config for the unit rides with its frame under its uuid, as the SDK sends it.
        val config = ConfigPackage().apply { paramPackage.setParam("package::config_uuid", CONFIG_UUID) }
        val frame = FramePackage().apply {
            mergeParam(callerParams())
            setParam("package::config_uuid", CONFIG_UUID)
            setParam("package::config_package", config)
        }
        // process blocks its caller until the result comes back, and the program refuses to bind
        // its worker on the main thread; the client calls it from its own thread while the main
        // looper delivers the binding.
        var result = -1
        val call = Thread { result = service.process(frame) }.apply { start() }
        while (call.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            call.join(10)
        }

        assertEquals(ErrorCode.kErrorNone.value(), result)
        assertEquals(ErrorCode.kErrorNone.value(), frame.getParamInt("package::error_code"))
        // The client's frame reached the engine dispatcher on the worker, tagged with the unit's id.
        assertEquals(UNIT_ID, frame.getParamInt("package::oap_id"))
        // The worker's runtime is the one bound from ServiceProcess79, and it runs the unit.
        val runtime = GlobalContext.get().get<AIRuntimeManager>().aiRuntimeMap[ServiceProcess79::class.java.name]!!
        assertEquals(setOf(UNIT_NAME), runtime.getRunningOaps().map { it.oapName }.toSet())
        assertTrue(GlobalContext.get().get<UnitManager2>().isUnitRunning(UNIT_ID))
    }
}
