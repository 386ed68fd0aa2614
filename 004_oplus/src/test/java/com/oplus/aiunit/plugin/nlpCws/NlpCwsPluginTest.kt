@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.oplus.aiunit.plugin.nlpCws

import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.plugin.nlpCws.core.NlpCwsEngine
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
class NlpCwsPluginTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun hostLaunchesPluginWhichSegmentsChinese() {
        val app = RuntimeEnvironment.getApplication()
        startKoin { androidContext(app); modules(OrangeKoinModule().collectModules()) }
        val dir = File(app.filesDir, "187699203").apply { mkdirs() }
        val apk = File("target/res/resources.ap_").copyTo(File(dir, "nlpCws.apk"), true)
        val config = ResConfig("187699203", 1001, apk.name, apk.length(), "", ResType.APK, "Plugin", false)
        val plugin = ApkLauncher(app).launch(OPlugin(config, dir.path, apk.path))!!.getService() as IAIPlugin

        val fp = FramePackage().apply { setParam(NlpCwsEngine.PARAM_KEY_NLP_PARSED_TEXT, "我爱北京天安门") }
        assertEquals(0, plugin.process(fp))
        assertEquals("我 爱 北京 天安门", JSONObject(fp.getParamStr("package::json_result")).getString("data"))
    }
}
