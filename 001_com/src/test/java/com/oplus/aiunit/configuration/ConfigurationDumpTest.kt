package com.oplus.aiunit.configuration

import com.oplus.aiunit.core.WorkerTestSupport
import com.oplus.aiunit.dumpText
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * What `dumpsys activity service RensaLiaService <tag>` prints for each tag of the started program,
 * with one client bound and its unit running on a worker.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigurationDumpTest {

    @After
    fun stop() = stopKoin()

    private fun assertHas(text: String, vararg parts: String) = parts.forEach { assertTrue(text, text.contains(it)) }

    @Test
    fun eachDumpTagPrintsItsOwnState() {
        val app = RuntimeEnvironment.getApplication()
        val support = WorkerTestSupport(app, "dump_detect")
        support.runOapUnit(990201, "dump_unit", "dump-config")
        val service = support.controller.get()

        // The bound client, by its uid and package.
        assertHas(service.dumpText("client"), "Clients:", app.packageName)
        // The worker's runtime with the unit it runs.
        assertHas(service.dumpText("worker"), "Workers:", "dump_unit")
        // The worker assignment from the bundled oap_process_config.
        assertHas(service.dumpText("worker_config"), "Worker Config:", "worker20")
        // The bundled unit config and the one published here.
        assertHas(service.dumpText("configuration"), "Config Size: 2", "Unit Id: 185622532, Unit Name: cloud_image_deblur",
            "API Name : image_deblur", "Unit Id: 990201, Unit Name: dump_unit")
        assertHas(service.dumpText("metrics"), "=== Dump Metrics  ===", "Cache In Database Range From")
        assertHas(service.dumpText("no_such_tag"), "Usage: adb shell dumpsys activity service RensaLiaService [client | worker |")
    }
}
