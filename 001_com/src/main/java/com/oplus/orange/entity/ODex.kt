/*
 * Holds a loaded dex resource with its class loader and class name list. Its active and alive
 * state depends on a loader still being reachable, through the strong field or a weak fallback
 * reference.
 */
package com.oplus.orange.entity

import com.oplus.rensalia.orange.data.ResConfig
import com.oplus.rensalia.orange.data.ResInstance
import com.oplus.orange.loader.ClassLoaderFactory
import com.oplus.orange.loader.PluginClassLoader
import java.lang.ref.WeakReference

/**
 * The entity of a dex resource, holding its class loader and class names
 */
open class ODex(
    config: ResConfig,
    rootDir: String,
    resPath: String
) : ResInstance(config, rootDir, resPath) {

    var classLoader: ClassLoader? = null
        get() {
            // fall back to the weakly held loader when the strong one is gone
            if (field == null) {
                // Restores a strong reference from the weak one. Assigning null leaves the weak
                // reference in place, so an uncollected loader can come back here.
                field = classLoaderRef?.get()
            }
            return field
        }
        internal set(value) {
            field = value
            value?.let {
                classLoaderRef = WeakReference(it)
            }
        }

    private var classLoaderRef: WeakReference<ClassLoader?>? = null

    var clazzList: List<String>? = null
        internal set

    override fun close() {
        classLoader = null
        // Clearing the weak reference stops the getter from reviving the loader, so isActive and
        // isAlive report false after close.
        classLoaderRef?.clear()
        clazzList = null
        super.close()
    }

    override fun isActive(): Boolean {
        return super.isActive() && (classLoader != null)
    }

    override fun isAlive(): Boolean {
        return super.isAlive() && (classLoader != null)
    }

    override fun release(classLoader: ClassLoader) {
        PluginClassLoader.release(tag, classLoader)
        ClassLoaderFactory.releaseClassLoader(config.id, config.version)
    }
}
