package com.oplus.aiunit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.room.MultiInstanceInvalidationService
import org.robolectric.Shadows.shadowOf

/**
 * The manifest's App as Robolectric hosts it (robolectric.properties names it). Android binds the
 * services that the merged manifest declares; Robolectric binds none on its own and would hand the
 * unit-config databases a null binder, so this hands it the binder of Room's own invalidation
 * service, before the App starts.
 */
class RobolectricApp : App() {
    override fun attachBaseContext(base: Context) {
        val room = ComponentName(base, MultiInstanceInvalidationService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setComponent(room), room, MultiInstanceInvalidationService().onBind(Intent())
        )
        super.attachBaseContext(base)
    }
}
