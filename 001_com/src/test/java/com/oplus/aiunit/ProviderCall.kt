package com.oplus.aiunit

import android.net.Uri
import android.os.Bundle
import android.os.Process
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The calling app holds the permission the program asks of its callers. */
fun grantSafePermission() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
    Process.myPid(), Process.myUid(), "oplus.permission.OPLUS_COMPONENT_SAFE"
)

/** RensaLiaProvider called as other apps call it: found by its authority, through the content resolver. */
fun callProvider(method: String, vararg pairs: Pair<String, String>): Bundle? {
    val extras = Bundle().apply {
        putString("package::auth_style", "0")
        pairs.forEach { (key, value) -> putString(key, value) }
    }
    return RuntimeEnvironment.getApplication().contentResolver
        .call(Uri.parse("content://com.oplus.aiunit.authority.open"), method, null, extras)
}
