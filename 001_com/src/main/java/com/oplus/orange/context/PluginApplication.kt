/*
 * Serves as the Application for plugin code. The host is its base context, but assets, class
 * loader, resources, system services, and the cache, data and files dirs come from plugin, while
 * the package name comes from host.
 */
package com.oplus.orange.context

import android.app.Application
import android.content.Context
import android.content.res.AssetManager
import android.content.res.Resources
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.File

class PluginApplication(val plugin: Context, private val host: Context) : Application() {

    init {
        // Attaching in init makes every Context method not overridden below delegate to host from
        // construction on.
        attachBaseContext(host)
    }

    /**
     * Returning this keeps callers that ask for the application context inside this mixed view.
     */
    override fun getApplicationContext(): Context = this

    override fun getAssets(): AssetManager = plugin.assets

    override fun getCacheDir(): File = plugin.cacheDir

    override fun getClassLoader(): ClassLoader = plugin.classLoader

    @RequiresApi(Build.VERSION_CODES.N)
    override fun getDataDir(): File = plugin.dataDir

    override fun getFilesDir(): File = plugin.filesDir

    override fun getPackageName(): String = host.packageName

    override fun getResources(): Resources = plugin.resources

    override fun getSystemService(name: String) = plugin.getSystemService(name)

    override fun toString() = "PluginApplication@$plugin"
}
