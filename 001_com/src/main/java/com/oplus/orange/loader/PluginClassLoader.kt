/*
 * A DexClassLoader for one plugin id and version that tags itself with a creation timestamp for
 * logging and widens native library lookup. On its first findLibrary call it adds the host
 * application's native library directory to its search path. If the normal lookup still finds
 * nothing, it checks the plugin's libPath for the raw name and then for the platform-mapped file
 * name. The static release reaches into a loader's pathList through reflection and closes each
 * element's dex file.
 */
package com.oplus.orange.loader

import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.orange.core.utils.ReflectUtil
import dalvik.system.DexClassLoader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PluginClassLoader(
    val id: String,
    val version: Int,
    val dexPath: String?,
    optPath: String,
    val libPath: String,
    parent: ClassLoader?
): DexClassLoader(dexPath, optPath, libPath, parent) {

    /**
     * Id, version and creation time to the millisecond, so loaders of the same plugin can be told
     * apart in logs.
     */
    private val identifier: String

    /**
     * Volatile so that the unsynchronized first read in findLibrary sees a true value once another
     * thread has set it.
     */
    @Volatile
    private var nativeLibraryDirAdded = false

    init {
        val time = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())
            .format(Calendar.getInstance().time)
        identifier = "$id-$version-$time"
        LogUtil.info(TAG, "init $identifier")
    }

    override fun findClass(className: String): Class<*> {
        return super.findClass(className)
    }

    override fun findLibrary(name: String?): String? {
        // Double-checked locking adds the host directory once per loader, even when lookups run
        // concurrently.
        if (!nativeLibraryDirAdded) {
            synchronized(this) {
                if (!nativeLibraryDirAdded) {
                    val path = BaseApplication.getApplication().applicationInfo.nativeLibraryDir
                    ReflectUtil.addNativeLibraryDir(this, path)
                    nativeLibraryDirAdded = true
                }
            }
        }

        var path = super.findLibrary(name)
        // The fallback runs only when super found nothing and a name was given; for example, name
        // "foo" tries libPath/foo first, then libPath/libfoo.so.
        if (path.isNullOrEmpty() && !name.isNullOrEmpty()) {
            // fall back to the plugin's own library directory
            path = findLibraryLocal(name)
            if (path == null) {
                path = findLibraryLocal(System.mapLibraryName(name))
            }
            LogUtil.warnSanitized(TAG, "$this findLibrary local $name -> $path")
        } else {
            LogUtil.infoSanitized(TAG, "$this findLibrary super $name -> $path")
        }
        return path
    }

    private fun findLibraryLocal(name: String?): String? {
        if(name.isNullOrEmpty()) return null

        LogUtil.infoSanitized(toString(), "findLibraryLocal $name")
        return runCatching {
            val file = File(libPath, name)
            // Only an existing, readable regular file counts; any exception during the check is
            // logged and yields null.
            if (file.exists() && file.isFile && file.canRead()) {
                file.path
            } else {
                null
            }
        }.onFailure { e ->
            LogUtil.errorSanitized(toString(), "findLibraryLocal $name failed! ${e.message}")
        }.getOrNull()
    }

    override fun toString(): String {
        return "PluginClassLoader-$identifier  dexPath: $dexPath"
    }

    companion object {
        private const val TAG = "PluginClassLoader"

        @JvmStatic
        fun release(tag: String, classLoader: ClassLoader) {
            LogUtil.debug(tag, "PluginClassLoader, release")
            try {
                val pathList = com.oplus.orange.utils.ReflectUtil.findField(classLoader, "pathList").get(classLoader)
                    ?: return
                val dexElements = com.oplus.orange.utils.ReflectUtil.findField(pathList, "dexElements").get(pathList)
                        as? Array<*> ?: return
                // Null elements are skipped, and close is invoked only when the element has a
                // dexFile and findMethod returns a method.
                dexElements.forEach { element ->
                    if (element == null) return@forEach
                    val dexFile = com.oplus.orange.utils.ReflectUtil.findField(element, "dexFile").get(element)
                    if (dexFile != null) {
                        LogUtil.info(tag, "PluginClassLoader release dex -> $dexFile")
                        val method = com.oplus.orange.utils.ReflectUtil.findMethod(dexFile, "close")
                        method?.invoke(dexFile)
                    }
                }
            } catch (e: Throwable) {
                LogUtil.errorSanitized(tag, "PluginClassLoader release $classLoader err. ${e.message}")
            }
        }
    }
}
