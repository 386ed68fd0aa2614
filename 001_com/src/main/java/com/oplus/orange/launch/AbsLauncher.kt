/*
 * Base class for launchers, which turn an InstallInfo into a ResInstance. By default, launch only
 * sets state to 1 and returns the entity, and destroy calls the entity's onDestroy and reports
 * success.
 */
package com.oplus.orange.launch

import android.app.Application
import android.content.pm.PackageManager
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.plugin.InstallInfo

internal abstract class AbsLauncher(
    val app: Application
) {
    @Throws(PackageManager.NameNotFoundException::class, ClassNotFoundException::class)
    abstract fun launchInfo(info: InstallInfo): ResInstance?

    @Throws(PackageManager.NameNotFoundException::class, ClassNotFoundException::class)
    open fun launch(entity: ResInstance): ResInstance? {
        // 1 is the same value ApkLauncher sets after a plugin's onCreate succeeds.
        entity.state = 1
        return entity
    }

    open fun destroy(entity: ResInstance):Boolean {
        entity.onDestroy()
        return true
    }
}
