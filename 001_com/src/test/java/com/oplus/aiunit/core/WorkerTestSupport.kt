package com.oplus.aiunit.core

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.Process
import app.unit.schedule.IUnitManager
import com.oplus.aiunit.configuration.router.UnitRouter
import com.oplus.aiunit.download.unitPackage
import com.oplus.aiunit.grantSafePermission
import com.oplus.rensalia.base.thread.AIHandlerThread
import com.oplus.rensalia.configuration.data.base.ConfigParser
import com.oplus.rensalia.core.RensaLiaService
import com.oplus.rensalia.schedule.runtime.ProcessConfigManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The parameters a client app's SDK sends with each call, for [detect] when it names one. */
fun callerParams(app: Application, detect: String? = null) = ParamPackage().apply {
    setParam("package::package_name", app.packageName)
    setParam("package::client_package_name", app.packageName)
    setParam("package::auth_style", "0")
    setParam("package::sdk_version", 200)
    setParam("package::sdk_version_name", "2.0.0")
    setParam("package::start_time", "0")
    setParam("package::cost_time", "0")
    detect?.let { setParam("package::unit_name", it) }
}

/** Waits for the start-up work the App posts to the unit config's thread (router load, Orange init). */
fun awaitStart() {
    val started = CountDownLatch(1)
    AIHandlerThread.handler.post { started.countDown() }
    assertTrue(started.await(60, TimeUnit.SECONDS))
}

/**
 * The started program (App from the manifest) serving one client app: a unit config published and
 * its package installed as an update and a download hand them over, the worker service the config
 * assigns bound the way Android binds it, and RensaLiaService bound by the client.
 */
class WorkerTestSupport(private val app: Application, private val detect: String) {

    lateinit var controller: ServiceController<RensaLiaService>
    lateinit var service: IService

    /** The unit's config, written off the main thread as a config update writes it. */
    fun publishUnit(json: String) = Thread {
        UnitRouter.getInstance(app).localStore.mergeConfigShallow(ConfigParser.createFromJsonStr(json)!!)
    }.apply { start(); join() }

    /** An OAP unit's package: a zip holding its model file (and the hash.json the install checks). */
    fun oapZip(unitName: String): File = File(app.cacheDir, "$unitName.zip").apply { writeBytes(unitPackage(1)) }

    /** The unit's package, installed through the unit runtime as the download task hands it over. */
    fun installUnit(unitId: Int, file: File, type: String) {
        var code = -1
        Thread {
            code = GlobalContext.get().get<IUnitManager>().installUnit(unitId.toString(), 1, file, type)
        }.apply { start(); join() }
        assertEquals(0, code)
    }

    /** Android's side of the worker binding: the worker service the program binds for [unitName]. */
    fun bindWorker(unitName: String) {
        @Suppress("UNCHECKED_CAST")
        val workerClass = ProcessConfigManager.getInstance().resolveProcessClass(unitName) as Class<out Service>
        val workerIntent = Intent(app, workerClass)
        val worker = Robolectric.buildService(workerClass, workerIntent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            workerIntent, ComponentName(app, workerClass), worker.onBind(workerIntent)
        )
    }

    /** The client app binds the AI service and authorizes, holding the permission it needs. */
    fun bindClient() {
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        grantSafePermission()
        controller = Robolectric.buildService(RensaLiaService::class.java).create()
        service = IService.Stub.asInterface(controller.get().onBind(Intent()))
        assertEquals(0, service.authorize(callerParams(app, detect)))
    }

    /**
     * The client's frame with its config under [configUuid], as the SDK sends it. process blocks
     * its caller and the program refuses to bind its worker on the main thread, so the client calls
     * from its own thread while the main looper delivers the binding.
     */
    fun process(configUuid: String): FramePackage {
        val config = ConfigPackage().apply { paramPackage.setParam("package::config_uuid", configUuid) }
        val frame = FramePackage().apply {
            mergeParam(callerParams(app, detect))
            setParam("package::config_uuid", configUuid)
            setParam("package::config_package", config)
        }
        var result = -1
        val call = Thread { result = service.process(frame) }.apply { start() }
        while (call.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            call.join(10)
        }
        assertEquals(0, result)
        return frame
    }

    /**
     * An OAP unit published (with its config's [fields] beside the usual ones), installed and run
     * on its worker for the client, with its config under [configUuid].
     */
    fun runOapUnit(unitId: Int, unitName: String, configUuid: String, fields: String = ""): FramePackage {
        awaitStart()
        publishUnit("""{"unitName":"$unitName","unitId":$unitId,"detectName":"$detect","unitType":"OAP","unitVersion":1$fields}""")
        installUnit(unitId, oapZip(unitName), "OAP")
        bindWorker(unitName)
        bindClient()
        return process(configUuid)
    }
}
