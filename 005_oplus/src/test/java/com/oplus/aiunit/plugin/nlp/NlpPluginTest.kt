@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.oplus.aiunit.plugin.nlp

import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.plugin.nlp.core.NlpEngine
import com.oplus.orange.entity.OPlugin
import com.oplus.orange.launch.ApkLauncher
import com.oplus.orange.module.OrangeKoinModule
import com.oplus.rensalia.open.framework.IAIPlugin
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResType
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NlpPluginTest {
    @After
    fun tearDown() = stopKoin()

    /** Launches the plugin as the host's loader does and runs one frame with [params]; answers its result data. */
    private fun process(vararg params: Pair<String, Any>): JSONObject {
        val app = RuntimeEnvironment.getApplication()
        startKoin { androidContext(app); modules(OrangeKoinModule().collectModules()) }
        val dir = File(app.filesDir, "187699201").apply { mkdirs() }
        val apk = File("target/res/resources.ap_").copyTo(File(dir, "nlp.apk"), true)
        val config = ResConfig("187699201", 1023, apk.name, apk.length(), "", ResType.APK, "Plugin", false)
        val plugin = ApkLauncher(app).launch(OPlugin(config, dir.path, apk.path))!!.getService() as IAIPlugin

        val fp = FramePackage().apply { params.forEach { (key, value) -> setParam(key, value) } }
        assertEquals(0, plugin.process(fp))
        return JSONObject(JSONObject(fp.getParamStr("package::json_result")).getString("data"))
    }

    @Test
    fun hostLaunchesPluginWhichExtractsDateTime() {
        val data = process(
            NlpEngine.PARAM_KEY_NLP_PARSED_TEXT to "请在2025年3月15日下午3点30分到三楼开会",
            "custom::enable_filter_type" to 2,
        )
        val entity = data.getJSONArray("entities").getJSONObject(0)
        assertEquals("2025-03-15", entity.getJSONObject("date").getString("timex"))
        assertEquals("|T15:30", entity.getJSONObject("exact_time").getString("timex"))
    }

    @Test
    fun scheduleIsKeptAndOneWhoseTitleHoldsASensitiveWordIsDropped() {
        val data = process(
            NlpEngine.PARAM_KEY_NLP_PARSED_TEXT to "2025年3月15日下午3点30分到三楼开会。2025年3月16日上午10点去靶场打枪。",
            "custom::enable_schedule" to "true",
            "custom::enable_filter_type" to 1,
        )
        val schedule = data.getJSONArray("schedule")
        assertEquals(1, schedule.length())
        assertEquals("2025-03-15|T15:30", schedule.getJSONArray(0).getJSONObject(0).getString("timex"))
        assertEquals("到三楼开会", schedule.getJSONArray(0).getJSONObject(1).getString("value"))
    }
}
