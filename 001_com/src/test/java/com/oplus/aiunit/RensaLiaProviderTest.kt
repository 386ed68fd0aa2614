package com.oplus.aiunit

import android.net.Uri
import android.os.Bundle
import android.os.Process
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
import org.robolectric.Shadows.shadowOf

/**
 * RensaLiaProvider as other apps and the system Settings call it: the App from the manifest, the
 * provider found by its authority, and call() through the content resolver.
 */
@RunWith(RobolectricTestRunner::class)
class RensaLiaProviderTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val uri = Uri.parse("content://com.oplus.aiunit.authority.open")

    @After
    fun stop() = stopKoin()

    private fun call(method: String, extras: Bundle?): Bundle? =
        app.contentResolver.call(uri, method, null, extras)

    private fun grantSafePermission() = shadowOf(app).grantPermissions(
        Process.myPid(), Process.myUid(), "oplus.permission.OPLUS_COMPONENT_SAFE"
    )

    private fun callerExtras(vararg pairs: Pair<String, String>) = Bundle().apply {
        putString("package::auth_style", "0")
        pairs.forEach { (key, value) -> putString(key, value) }
    }

    @Test
    fun checkUnitSupportedAnswersForAnAuthorizedCaller() {
        grantSafePermission()
        val result = call("check_unit_supported", callerExtras("package::unit_name" to "no_such_detect"))!!
        assertTrue(result.containsKey("package::unit_supported"))
        assertFalse(result.getBoolean("package::unit_supported"))
    }

    @Test
    fun commonCallAnswersDetectDataForAnAuthorizedCaller() {
        grantSafePermission()
        val result = call(
            "common_call",
            callerExtras("ai::key::method_call" to "ai::value::get_detect_data", "package::unit_name" to "no_such_detect")
        )!!
        assertEquals("no_such_detect", result.getString("package::unit_name"))
        assertTrue(result.containsKey("ai::key::detect_data_available"))
        assertFalse(result.containsKey("package::error_code"))
    }

    @Test
    fun commonCallWithoutItsDetectNameAnswersInvalidParam() {
        grantSafePermission()
        val result = call("common_call", callerExtras("ai::key::method_call" to "ai::value::get_detect_data"))!!
        assertEquals(ErrorCode.kErrorInvalidParam.value(), result.getInt("package::error_code"))
    }

    @Test
    fun unauthorizedCallerAnswersAuthorizeFail() {
        val result = call("check_unit_supported", callerExtras("package::unit_name" to "no_such_detect"))!!
        assertEquals(ErrorCode.kErrorAuthorizeFail.value(), result.getInt("package::error_code"))
        assertFalse(result.containsKey("package::unit_supported"))
    }
}
