/*
 * Gives a plugin its own context on top of the host. Resources and assets look in the plugin first
 * and then the host, classes load through the plugin loader when one is given, and the files,
 * cache and data directories sit under pluginDir. The package name comes from the plugin's
 * PackageInfo. Layout inflation uses one cached inflater cloned into this context and fitted with
 * PluginInflaterFactory.
 */
package com.oplus.orange.core.context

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
) : ContextThemeWrapper(hostContext, hostContext.theme) {
    private var layoutInflater: LayoutInflater? = null
    private val orangeResources: OrangeResources by lazy {
        OrangeResources(hostResources, pluginResources)
    }
    /**
     * Example: the files path is pluginDir followed by the separator and "files", and the cache
     * path is built the same way with "cache".
     */
    private val pluginFilesDir = pluginDir + File.separator + "files"
    private val pluginCacheDir = pluginDir + File.separator + "cache"

    override fun getAssets(): AssetManager {
        return orangeResources.assets
    }

    override fun getCacheDir(): File {
        File(pluginCacheDir).let {
            if (!it.exists()) {
                // mkdir creates only the last level, so the directory appears only if pluginDir
                // already exists.
                it.mkdir()
            }
            return it
        }
    }

    override fun getClassLoader(): ClassLoader {
        // With a null loader, classes resolve through the host context's loader.
        return pluginClassLoader ?: super.getClassLoader()
    }

    override fun getDataDir(): File {
        return File(pluginDir)
    }

    override fun getFilesDir(): File {
        File(pluginFilesDir).let {
            if (!it.exists()) {
                it.mkdir()
            }
            return it
        }
    }

    val originPluginResources: Resources
        get() = pluginResources

    override fun getPackageName(): String {
        return packageInfo.packageName
    }

    override fun getResources(): Resources {
        return orangeResources
    }

    @Suppress("NAME_SHADOWING")
    override fun getSystemService(name: String): Any? {
        when (name) {
            Context.LAYOUT_INFLATER_SERVICE -> {
                // The inflater is built once and cached. If the host returns no LayoutInflater,
                // null is returned and the next call tries again.
                if (layoutInflater == null) {
                    super.getSystemService(name).let { it as? LayoutInflater }?.let { inflater ->
                        layoutInflater = inflater.cloneInContext(this)
                    }

                    layoutInflater?.let { inflater ->
                        if (inflater.factory2 !is PluginInflaterFactory) {
                            inflater.factory2 = PluginInflaterFactory(this, inflater)
                        }
                    }
                }

                return layoutInflater
            }

            else -> return super.getSystemService(name)
        }
    }

    override fun toString(): String {
        return "PluginContext@$id"
    }
}
