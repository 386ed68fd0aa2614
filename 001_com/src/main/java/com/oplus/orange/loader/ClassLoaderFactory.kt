/*
 * Caches one plugin class loader per id and version, keyed as "id-version". Repeated requests
 * reuse that loader until releaseClassLoader drops the entry. Both methods are synchronized on the
 * object, so the map is never touched by two threads at once.
 */
package com.oplus.orange.loader

import dalvik.system.DexClassLoader

object ClassLoaderFactory {


    // id-version -> loader
    private val classLoaderCache = mutableMapOf<String, DexClassLoader>()

    @Synchronized
    fun newClassLoader(
        id: String,
        version: Int,
        dexPath: String?,
        optPath: String,
        libPath: String,
        parent: ClassLoader?
    ): DexClassLoader {
        val cacheId = "$id-$version"
        // getOrPut builds a loader only on a miss, so a later call with different paths or parent
        // still gets the first cached loader.
        return classLoaderCache.getOrPut(cacheId) {
            PluginClassLoader(id, version, dexPath, optPath, libPath, parent)
        }
    }

    @Synchronized
    fun releaseClassLoader(id: String, version: Int) {
        val cacheId = "$id-$version"
        // This only forgets the cached loader and does not close its dex files.
        classLoaderCache.remove(cacheId)
    }
}
