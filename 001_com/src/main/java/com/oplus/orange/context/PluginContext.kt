/*
 * Wraps the host context with the host theme for plugin code, but reports the plugin's package
 * name, class loader and directories under pluginDir. Resources are an OrangeResources that tries
 * plugin resources first and falls back to host resources. The application context is a lazily
 * built PluginApplication. Layout inflation uses a clone bound to this context that carries a
 * PluginInflaterFactory.
 */
package com.oplus.orange.context

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.AssetManager
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import com.oplus.orange.core.utils.PluginInflaterFactory
import java.io.File

class PluginContext(
    hostContext: Context,
    val id: String,
    private val pluginClassLoader: ClassLoader?,
    private val packageInfo: PackageInfo,
    private val hostResources: Resources,
    private var pluginResources: Resources,
    private val pluginDir: String
) :
    ContextThemeWrapper(hostContext, hostContext.theme) {

    companion object {
        private const val TAG = "OPC"
    }

    private var layoutInflater: LayoutInflater? = null

    private val pluginFilesDir = "$pluginDir${File.separator}files"
    private val pluginCacheDir = "$pluginDir${File.separator}cache"

    /**
     * This is computed during construction, when getClassLoader already sees pluginClassLoader.
     */
    private val identifier: String = "OPC-$classLoader"

    override fun getApplicationContext(): Context = app
    override fun getAssets(): AssetManager = orangeResources.assets
    override fun getCacheDir(): File {
        val cache = File(pluginCacheDir)
        if (!cache.exists()) {
            // mkdir creates only the last path segment, so pluginDir must already exist; the File
            // is returned even if creation failed.
            cache.mkdir()
        }
        return cache
    }

    override fun getClassLoader(): ClassLoader = pluginClassLoader ?: super.getClassLoader()

    override fun getDataDir() = File(pluginDir)

    override fun getFilesDir(): File {
        val files = File(pluginFilesDir)
        if (!files.exists()) {
            files.mkdir()
        }
        return files
    }

    /**
     * Gives the plugin resources without the host fallback.
     */
    fun getOriginPluginResources() = pluginResources

    override fun getPackageName(): String = packageInfo.packageName

    private val orangeResources by lazy { OrangeResources(hostResources, pluginResources) }
    override fun getResources(): Resources = orangeResources

    private val app by lazy { PluginApplication(this, hostContext) }

    // The layout inflater is cloned into this context once and given a plugin-aware factory.
    override fun getSystemService(name: String) = if (name == Context.LAYOUT_INFLATER_SERVICE) {
        if (layoutInflater == null) {
            // A null result leaves layoutInflater null, so the next request tries again.
            layoutInflater = (super.getSystemService(name) as? LayoutInflater)?.cloneInContext(this)
            layoutInflater?.apply {
                if (factory2 !is PluginInflaterFactory) {
                    factory2 = PluginInflaterFactory(this@PluginContext, this)
                }
            }
        }
        layoutInflater
    } else {
        super.getSystemService(name)
    }

    override fun toString() = identifier
}
