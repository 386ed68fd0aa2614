/*
 * Launches the NLP plugin through the host's loader and checks how it filters what its engine
 * finds in Chinese text, dates and schedules, and that it refuses a filter type that is no number.
 * Each test launches its own plugin, and stopKoin after each test keeps one test's Koin context
 * out of the next.
 */
package com.oplus.aiunit.plugin.nlp

import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.plugin.launchPlugin
import com.oplus.aiunit.plugin.nlp.core.NlpEngine
import com.oplus.rensalia.open.framework.IAIPlugin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NlpPluginTest {
    @After
    fun tearDown() = stopKoin()

    /** Launches the plugin as the host's loader does and runs one frame with [params]; answers its result data. */
    private fun process(vararg params: Pair<String, Any>): JSONObject {
        val plugin = launchPlugin("187699201", 1023, "nlp.apk") as IAIPlugin
        val fp = FramePackage().apply { params.forEach { (key, value) -> setParam(key, value) } }
        assertEquals(0, plugin.process(fp))
        // The result is wrapped twice: package::json_result is a JSON object whose data field is
        // itself a JSON string, parsed again here.
        return JSONObject(JSONObject(fp.getParamStr("package::json_result")).getString("data"))
    }

    @Test
    fun entityWithADateButNoTimeIsDropped() {
        // The engine finds a date with a time and a date alone; the plugin keeps only the first.
        val data = process(
            NlpEngine.PARAM_KEY_NLP_PARSED_TEXT to "请在2025年3月15日下午3点30分到三楼开会，2025年3月16日前交报告",
            "custom::enable_filter_type" to 2,
        )
        // After filter type 2 only one entity is left, and its date value holds the date alone,
        // without the afternoon time from the text.
        val entities = data.getJSONArray("entities")
        assertEquals(1, entities.length())
        assertEquals("2025年3月15日", entities.getJSONObject(0).getJSONObject("date").getString("value"))
    }

    @Test
    fun scheduleIsKeptAndOneWhoseTitleHoldsASensitiveWordIsDropped() {
        // Two sentences, each with a date, a time and an action; schedules are turned on by the
        // string "true" and filter type 1 is set.
        val data = process(
            NlpEngine.PARAM_KEY_NLP_PARSED_TEXT to "2025年3月15日下午3点30分到三楼开会。2025年3月16日上午10点去靶场打枪。",
            "custom::enable_schedule" to "true",
            "custom::enable_filter_type" to 1,
        )
        val schedule = data.getJSONArray("schedule")
        assertEquals(1, schedule.length())
        // The kept schedule is a JSON array whose entry at index 1 holds its title, the action
        // that follows the time.
        assertEquals("到三楼开会", schedule.getJSONArray(0).getJSONObject(1).getString("value"))
    }

    @Test
    fun filterTypeThatIsNoNumberIsRefused() {
        // The plugin is launched here rather than through process, because process asserts a
        // return of 0 and this frame must be refused.
        val plugin = launchPlugin("187699201", 1023, "nlp.apk") as IAIPlugin
        val fp = FramePackage().apply {
            setParam(NlpEngine.PARAM_KEY_NLP_PARSED_TEXT, "2025年3月15日下午3点30分到三楼开会")
            setParam("custom::enable_filter_type", "two")
        }
        // The filter type given as the string "two" makes the whole frame fail with the
        // invalid-param error code.
        assertEquals(ErrorCode.kErrorInvalidParam.value(), plugin.process(fp))
    }
}
