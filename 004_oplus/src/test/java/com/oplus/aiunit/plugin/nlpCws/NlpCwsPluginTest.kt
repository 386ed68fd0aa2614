package com.oplus.aiunit.plugin.nlpCws

import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.plugin.launchPlugin
import com.oplus.aiunit.plugin.nlpCws.core.NlpCwsEngine
import com.oplus.rensalia.open.framework.IAIPlugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

/**
 * The host launches the word-segmentation plugin and hands it a text; the plugin's parser turns the
 * engine's answer (the code, a separator, the words) into the client's JSON result. The engine's
 * native side is the stand-in ShadowNlpCwsJNI.
 */
@RunWith(RobolectricTestRunner::class)
class NlpCwsPluginTest {
    @After
    fun tearDown() = stopKoin()

    @Test
    fun hostLaunchesPluginWhichAnswersTheEnginesWordsAsJson() {
        val plugin = launchPlugin("187699203", 1001, "nlpCws.apk") as IAIPlugin

        val fp = FramePackage().apply { setParam(NlpCwsEngine.PARAM_KEY_NLP_PARSED_TEXT, "我爱北京天安门") }
        assertEquals(0, plugin.process(fp))

        // The code before the separator, and all the engine's words after it, whole.
        val result = JSONObject(fp.getParamStr("package::json_result"))
        assertEquals(0, result.getInt("code"))
        val words = result.getString("data").split(" ")
        assertTrue(words.toString(), words.size > 1)
        assertEquals("我爱北京天安门", words.joinToString(""))
    }

    @Test
    fun modelTypeThatIsNoNumberIsRefused() {
        val plugin = launchPlugin("187699203", 1001, "nlpCws.apk") as IAIPlugin
        val fp = FramePackage().apply {
            setParam(NlpCwsEngine.PARAM_KEY_NLP_PARSED_TEXT, "我爱北京天安门")
            setParam(NlpCwsEngine.PARAM_KEY_NLP_MODEL, "fine")
        }
        assertEquals(ErrorCode.kErrorInvalidParam.value(), plugin.process(fp))
    }
}
