package com.oplus.aiunit

import com.oplus.aiunit.core.WorkerTestSupport
import com.oplus.aiunit.core.awaitStart
import com.oplus.aiunit.core.protocol.common.ErrorCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * RensaLiaProvider as other apps and the system Settings call it: the App from the manifest, the
 * provider found by its authority, and call() through the content resolver.
 */
@RunWith(RobolectricTestRunner::class)
class RensaLiaProviderTest {

    @After
    fun stop() = stopKoin()

    /**
     * One test: the unit config's start-up thread that the unit's install waits for serves only the
     * first test of a class.
     */
    @Test
    fun authorizedCallersHearWhichUnitsAreSupportedAndAvailable() {
        val refused = callProvider("check_unit_supported", "package::unit_name" to "no_such_detect")!!
        assertEquals(ErrorCode.kErrorAuthorizeFail.value(), refused.getInt("package::error_code"))
        assertFalse(refused.containsKey("package::unit_supported"))

        grantSafePermission()
        val noDetect = callProvider("common_call", "ai::key::method_call" to "ai::value::get_detect_data")!!
        assertEquals(ErrorCode.kErrorInvalidParam.value(), noDetect.getInt("package::error_code"))

        // A unit published and installed as an update and a download hand them over.
        WorkerTestSupport(RuntimeEnvironment.getApplication(), "provider_detect").apply {
            awaitStart()
            publishUnit("""{"unitName":"provider_unit","unitId":990011,"detectName":"provider_detect","unitType":"OAP","unitVersion":1}""")
            installUnit(990011, oapZip("provider_unit"), "OAP")
        }
        fun supported(detect: String) =
            callProvider("check_unit_supported", "package::unit_name" to detect)!!.getBoolean("package::unit_supported")
        assertTrue(supported("provider_detect"))
        assertFalse(supported("no_such_detect"))

        val data = callProvider(
            "common_call", "ai::key::method_call" to "ai::value::get_detect_data", "package::unit_name" to "provider_detect"
        )!!
        assertEquals("provider_detect", data.getString("package::unit_name"))
        assertTrue(data.getBoolean("ai::key::detect_data_available"))
    }
}
