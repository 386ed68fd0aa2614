package com.oplus.aiunit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.room.MultiInstanceInvalidationService
import org.robolectric.Shadows.shadowOf

/**
 * The manifest's App as Robolectric hosts it (robolectric.properties names it), with two things
 * Android does that Robolectric does not: Android binds the services that the merged manifest
 * declares, where Robolectric would hand the unit-config databases a null binder, so this hands it
 * the binder of Room's own invalidation service; and Android creates the manifest's content
 * providers before the App's onCreate, where Robolectric waits for their first use.
 */
open class RobolectricApp : App() {
    override fun attachBaseContext(base: Context) {
        val room = ComponentName(base, MultiInstanceInvalidationService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(room), room, MultiInstanceInvalidationService().onBind(Intent())
        )
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            contentResolver.acquireContentProviderClient(it.authority.substringBefore(';'))?.close()
        }
        super.onCreate()
    }
}
