/*
 * Exercises RensaLiaService through the IService interface built from its onBind binder, the way a
 * client app's calls arrive. Before each test the uid is mapped to the app's package, the service
 * is created and bound, and awaitStart holds the test until the start's work has run; Koin is
 * stopped after each test. Authorization is the gate for the other calls: authorizedClient grants
 * the caller's permission and authorizes, and the process, isActive and release tests build on it.
 * Dump tests read the service's text through dumpText, with debug tags running commands.
 */
package com.oplus.aiunit.core

import com.oplus.aiunit.download.md5
import com.oplus.aiunit.dumpText
import com.oplus.aiunit.grantSafePermission
import com.oplus.aiunit.waitFor
import android.content.Intent
import android.os.Process
import com.oplus.aiunit.core.callback.IUnitStatusListener
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.rensalia.core.RensaLiaService
import com.oplus.rensalia.schedule.client.ClientManager
import com.oplus.aiunit.update.ConfigManager
import com.heytap.nearx.tangramconfig.DynamicAreaHost
import com.oplus.aiunit.configuration.PublicRepository
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowSystemProperties

/**
 * RensaLiaService as a client app uses it: the App from the manifest, the service bound, and the
 * IService calls made on the binder it hands out.
 */
@RunWith(RobolectricTestRunner::class)
class RensaLiaServiceClientTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var controller: ServiceController<RensaLiaService>
    private lateinit var service: IService

    @Before
    fun bind() {
        // Robolectric knows no package for the test's uid until told; this lets a lookup of the
        // caller's packages by uid find the app's own.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        controller = Robolectric.buildService(RensaLiaService::class.java).create()
        // Android's bind is played by calling onBind directly; asInterface wraps the binder it
        // returns, so every call below goes through IService.
        service = IService.Stub.asInterface(controller.get().onBind(Intent()))
        // The start's router load runs on the shared AI thread; a test that ended before it would
        // stop Koin under it and end that thread for the next test.
        awaitStart()
    }

    @After
    fun stop() = stopKoin()

    private fun authorizedClient(): Int {
        grantSafePermission()
        // The permission is granted first, so the code returned is that of a permitted caller;
        // tests that need a registered client call this before anything else.
        return service.authorize(callerParams(app))
    }

    @Test
    fun authorizeAcceptsCallerHoldingThePermission() {
        assertEquals(ErrorCode.kErrorNone.value(), authorizedClient())
        val clientManager = GlobalContext.get().get<ClientManager>()
        assertTrue(clientManager.onStatus(Process.myUid(), app.packageName))
    }

    @Test
    fun authorizeWithoutAPackageNameTakesTheCallersOwn() {
        // With the package name removed from the params, the name Robolectric reports for the uid
        // is the only place the caller's package can come from.
        shadowOf(app.packageManager).setNameForUid(Process.myUid(), app.packageName)
        grantSafePermission()
        val params = callerParams(app).apply { removeParamStr("package::package_name") }
        assertEquals(ErrorCode.kErrorNone.value(), service.authorize(params))
        assertTrue(GlobalContext.get().get<ClientManager>().onStatus(Process.myUid(), app.packageName))
    }

    @Test
    fun authorizeRefusesCallerWithoutThePermission() {
        // No permission was granted here, so authorize fails and registers nothing; onStatus then
        // stays false for the uid and package.
        assertEquals(ErrorCode.kErrorAuthorizeFail.value(), service.authorize(callerParams(app)))
        val clientManager = GlobalContext.get().get<ClientManager>()
        assertFalse(clientManager.onStatus(Process.myUid(), app.packageName))
    }

    @Test
    fun aDetectWithNoUnitIsRouteNotFoundForProcessIsActiveAndRelease() {
        authorizedClient()
        // no_such_detect has no route, and each call reports that its own way: process by its
        // code, isActive by false, and release through the listener's onFail.
        val frame = FramePackage()
        frame.mergeParam(callerParams(app, "no_such_detect"))
        assertEquals(ErrorCode.kErrorRouteNotFound.value(), service.process(frame))
        assertFalse(service.isActive(callerParams(app, "no_such_detect")))

        // release answers asynchronously: the latch lets the test wait up to 10 s for onFail, on
        // whichever thread calls it, and code keeps the value it was given.
        val failed = CountDownLatch(1)
        var code = -1
        val release = callerParams(app, "no_such_detect").apply {
            setParam("package::unit_listener", object : IUnitStatusListener.Stub() {
                override fun onStart(unit: IUnit?, detectName: String?) {}
                override fun onStop(detectName: String?) {}
                override fun onFail(detectName: String?, errCode: Int) {
                    code = errCode
                    failed.countDown()
                }
                override fun onDestroy(detectName: String?, unitName: String?) {}
                override fun onFailSpec(detectName: String?, unitName: String?, errCode: Int, msg: String?) {}
            })
        }
        service.release(release)
        assertTrue(failed.await(10, TimeUnit.SECONDS))
        assertEquals(ErrorCode.kErrorRouteNotFound.value(), code)
    }

    @Test
    fun processPastTheCallersDailyQuotaIsRefused() {
        authorizedClient()
        // The quota config on the config server on this machine, newer than the bundled one: one call a day for this caller.
        val quota = """{"version":2,"jsonConfig":{"quota_config_list":[{"oap":"image_deblur","quota_detail_list":""" +
            """[{"calling_package_name":"${app.packageName}","limit_enable":true,"can_call_max_count_per_day":1},""" +
            """{"calling_package_name":"com.example.other","limit_enable":true,"can_call_max_count_per_day":5}]}]}}"""
        // The md5 of the body goes out as a quoted HTTP entity tag in the ETag header.
        val etag = md5(quota)
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                // Only the quota config's path is answered; every other request gets 404, so the
                // server serves no other config.
                override fun dispatch(request: RecordedRequest) =
                    if (request.path!!.endsWith("/api_quota_control")) MockResponse().setHeader("ETag", "\"$etag\"").setBody(quota)
                    else MockResponse().setResponseCode(404)
            }
            // The property is overridden with the mock server's base URL before the config manager
            // is first fetched from Koin just below.
            ShadowSystemProperties.override(DynamicAreaHost.SERVER_URL_PROPERTY, server.url("/").toString())
            // The program subscribes to its named configs 5 s after its config manager starts.
            GlobalContext.get().get<ConfigManager>()
            // Moving the clock 6 s lets the 5 s delayed subscription fire. waitFor then runs the
            // main looper until the quota config has a local path. All of this happens inside the
            // use block, so the server stays up while the config downloads.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(6))
            waitFor { PublicRepository.getInternalConfigPath("api_quota_control").isNotEmpty() }
        }
        // The client package name param is overwritten with caller, so the quota is counted
        // against that name and not the bound app's.
        fun process(caller: String = app.packageName) = service.process(FramePackage().apply {
            mergeParam(callerParams(app, "image_deblur").apply { setParam("package::client_package_name", caller) })
        })

        // Worked count, with a limit of 1 a day for this app: its first call is count 1 and within
        // the limit. The other package's call counts against its own limit of 5. The app's second
        // call is count 2, above 1, so it is refused with kErrorRequestLimit.
        assertNotEquals(ErrorCode.kErrorRequestLimit.value(), process())
        // Another caller of the same api keeps this caller's count.
        assertNotEquals(ErrorCode.kErrorRequestLimit.value(), process("com.example.other"))
        assertEquals(ErrorCode.kErrorRequestLimit.value(), process())
    }

    /**
     * Dumps the service that the controller created, with the given tags as its args.
     */
    private fun dump(vararg args: String): String = controller.get().dumpText(*args)

    @Test
    fun dumpWithNoTagAnswersAllAndADebugTagRunsItsCommand() {
        // Each tag's own content: ConfigurationDumpTest.
        assertTrue(dump().startsWith("Clients:"))
        // A debug tag names its command after "debug".
        assertTrue(dump("debug", "set_wlan_auto_download_status", "1").contains("open successfully"))
    }

    @Test
    fun dumpReportsTheAcceleratorPlatformAndVersionAndSetsTheirOverrides() {
        // Without the accelerator library the engine framework reports an unknown version and platform.
        assertEquals("aiBoostInfo:0;", dump("debug", "change_aiboost_paras", "aiBoostInfo").trim())
        // The platform override accepts any text, but the version must be numeric.
        assertTrue(dump("debug", "change_aiboost_paras", "aiBoostPlatform", "MT").contains("setAIBoostPlatform success"))
        assertTrue(dump("debug", "change_aiboost_paras", "aiBoostVersion", "10020030").contains("setAIBoostVersion success"))
        // v2 is not a number, so it is refused and leaves the version as it was.
        assertTrue(dump("debug", "change_aiboost_paras", "aiBoostVersion", "v2").contains("setAIBoostVersion failed"))
        // The info line then shows the version and platform set above, in the form
        // version;platform.
        assertEquals("aiBoostInfo:10020030;MT", dump("debug", "change_aiboost_paras", "aiBoostInfo").trim())
    }
}
