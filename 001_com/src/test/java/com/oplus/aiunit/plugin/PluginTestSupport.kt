@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.oplus.aiunit.plugin

import com.oplus.orange.entity.OPlugin
import com.oplus.orange.launch.ApkLauncher
import com.oplus.orange.module.OrangeKoinModule
import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResType
import java.io.File
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.module.Module
import org.robolectric.RuntimeEnvironment

/**
 * The plugin part's package (its own resources, target/res/resources.ap_) installed as unit [id] at
 * [version] under the name [apkName], and launched as the host's plugin framework launches it, on
 * Koin with the host's [modules]; [unpack] adds what the installer unpacks beside the package.
 * Answers the plugin's service.
 */
fun launchPlugin(
    id: String, version: Int, apkName: String,
    modules: List<Module> = OrangeKoinModule().collectModules(), unpack: (File) -> Unit = {},
): Any? {
    val app = RuntimeEnvironment.getApplication()
    startKoin { androidContext(app); modules(modules) }
    val dir = File(app.filesDir, id).apply { mkdirs() }
    unpack(dir)
    val apk = File("target/res/resources.ap_").copyTo(File(dir, apkName), true)
    val config = ResConfig(id, version, apk.name, apk.length(), "", ResType.APK, "Plugin", false)
    return ApkLauncher(app).launch(OPlugin(config, dir.path, apk.path))!!.getService()
}
