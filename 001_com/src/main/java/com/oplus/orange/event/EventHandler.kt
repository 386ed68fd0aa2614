/*
 * Base of a chain of responsibility: each handler does its work and calls super.handle to forward
 * to next, while the factory methods pick an installer or launcher by resource type.
 */
package com.oplus.orange.event

import android.app.Application
import com.oplus.rensalia.orange.data.ResType
import com.oplus.orange.config.HandleResult
import com.oplus.orange.install.AbsInstaller
import com.oplus.orange.install.ApkInstaller
import com.oplus.orange.install.FileInstaller
import com.oplus.orange.install.OAP2Installer
import com.oplus.orange.install.ZipInstaller
import com.oplus.orange.launch.AbsLauncher
import com.oplus.orange.launch.ApkLauncher
import com.oplus.orange.launch.FileLauncher
import com.oplus.orange.launch.OAP2Launcher
import com.oplus.orange.launch.ZipLauncher
import org.koin.core.component.KoinComponent

internal abstract class EventHandler : KoinComponent {
    /**
     * Set by whoever builds the chain; when it is null, the base handle does nothing and the chain
     * ends at this link.
     */
    var next: EventHandler? = null

    open fun handle(event: Event, result: HandleResult) {
        next?.handle(event, result)
    }

    fun createInstaller(type: ResType, app: Application): AbsInstaller {
        // APK, ZIP and OAP2 get dedicated classes; every other type falls back to the File
        // variant, and createLauncher below maps types the same way.
        return when (type) {
            ResType.APK -> ApkInstaller(app)
            ResType.ZIP -> ZipInstaller(app)
            ResType.OAP2 -> OAP2Installer(app)
            else -> FileInstaller(app)
        }
    }

    fun createLauncher(type: ResType, app: Application): AbsLauncher {
        return when (type) {
            ResType.APK -> ApkLauncher(app)
            ResType.ZIP -> ZipLauncher(app)
            ResType.OAP2 -> OAP2Launcher(app)
            else -> FileLauncher(app)
        }
    }
}
