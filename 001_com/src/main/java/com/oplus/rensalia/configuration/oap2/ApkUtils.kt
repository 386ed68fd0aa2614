/*
 * Decides whether an APK file on disk carries its own copy of the IPlugin interface, caching the
 * answer per integer id. isPluginInApk is the only public entry: on a cache miss,
 * isClassExistsInApk checks the file and drops its write permission. It then collects the split
 * and base paths, builds a PathClassLoader over them, and scans each dex for the class name. A
 * matching name only counts when loading it through that loader yields a class whose defining
 * loader is that same loader. Afterwards the loader goes to releaseClassLoader and write
 * permission is put back before the result returns.
 */
package com.oplus.rensalia.configuration.oap2

import android.content.Context
import android.content.pm.PackageManager
import com.oplus.rensalia.base.BaseApplication
import com.oplus.rensalia.base.utils.LogUtil
import com.oplus.orange.library.IPlugin
import dalvik.system.DexFile
import dalvik.system.PathClassLoader
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/** Tool class for detecting plugin in apk.
 */
object ApkUtils {

    private const val TAG = "ApkUtils"
    /**
     * Keyed only by id and never cleared here, so true and false both stick, and a later call with
     * the same id ignores its apkPath.
     */
    private val classInApkMap: ConcurrentHashMap<Int, Boolean> = ConcurrentHashMap()

    @JvmStatic
    private fun closeDexFileSafely(dexFile: DexFile?) {
        if (dexFile != null) {
            try {
                dexFile.close()
            } catch (e: IOException) {
                LogUtil.errorWithThrowable(TAG, "closeDexFileSafely IOException Throwable", e)
            }
        }
    }

    @JvmStatic
    private fun createApkClassLoader(dexPaths: Array<String>, context: Context): ClassLoader? {
        val dexPathsString = dexPaths.joinToString(":")
        val librarySearchPath = context.applicationInfo.nativeLibraryDir
        // Parenting to the system loader's parent keeps the app's own classes out of delegation,
        // so IPlugin can only resolve from the scanned paths; a null parent makes the whole check
        // return false.
        val parentClassLoader = ClassLoader.getSystemClassLoader().parent ?: return null
        return try {
            PathClassLoader(dexPathsString, librarySearchPath, parentClassLoader)
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable(TAG, "createApkClassLoader Throwable", e)
            null
        }
    }

    @JvmStatic
    private fun findClassInDexFiles(
        dexPaths: Array<String>,
        targetClass: String,
        apkClassLoader: ClassLoader
    ):Boolean {
        for (dexPath in dexPaths) {
            // A path that cannot be opened or lacks the class gives false and the next path is
            // tried; the first true wins.
            if (findClassInSingleDex(dexPath, targetClass, apkClassLoader)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    private fun findClassInSingleDex(
        dexPath: String,
        targetClass: String,
        apkClassLoader: ClassLoader
    ):Boolean {
        var dexFile: DexFile? = null
        try {
            // An IOException from opening or reading is logged and counts as absent, and the
            // finally closes the file on every exit, including the early return.
            dexFile = DexFile(dexPath)
            val entries = dexFile.entries()
            while (entries.hasMoreElements()) {
                val entryClassName = entries.nextElement()
                if (entryClassName == targetClass) {
                    // The first matching name settles this dex; a ClassNotFoundException from
                    // loading is not caught here and reaches isClassExistsInApk.
                    return isClassLoadedByApkClassLoader(apkClassLoader, targetClass)
                }
            }
        } catch (e: IOException) {
            LogUtil.errorWithThrowable(TAG, "findClassInSingleDex IOException Throwable", e)
        } finally {
            closeDexFileSafely(dexFile)
        }
        return false
    }

    @JvmStatic
    private fun getApkDexPaths(
        apkPath: String,
        context: Context
    ):Array<String>?{
        val packageInfo = context.packageManager
            .getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA or PackageManager.GET_SERVICES)
            ?: return null
        val appInfo = packageInfo.applicationInfo ?: return null
        // 设置sourceDir为当前APK路径
        appInfo.sourceDir = apkPath
        // Split paths come first and the base APK last; with no splits the result is just
        // [apkPath].
        return appInfo.splitSourceDirs?.plus(apkPath) ?: arrayOf(apkPath)
    }

    @JvmStatic
    private fun isClassExistsInApk(apkPath: String, targetClass: String): Boolean {
        val apkFile = File(apkPath)
        if (!apkFile.exists() || !apkFile.canRead()) {
            return false
        }
        // originalWritable records whether write access was actually removed, so only that is put
        // back.
        var originalWritable = false
        if (apkFile.canWrite()) {
            originalWritable = true
            apkFile.setWritable(false)
        }
        // Early exits return through restoreFilePermission, whose constant false doubles as the
        // answer.
        val dexPaths = getApkDexPaths(apkPath, BaseApplication.getApplication().applicationContext)
            ?: return restoreFilePermission(apkFile, originalWritable)

        // 创建临时ClassLoader加载APK中的插件类
        val apkClassLoader = createApkClassLoader(
            dexPaths, BaseApplication.getApplication().applicationContext
        ) ?: return restoreFilePermission(apkFile, originalWritable)

        // The finally runs on success, on a caught ClassNotFoundException and on any other
        // throwable, so the loader is released and write access restored in every case.
        return try {
            findClassInDexFiles(dexPaths, targetClass, apkClassLoader)
        } catch (e: ClassNotFoundException) {
            LogUtil.errorWithThrowable(TAG, "isClassExistsInApk ClassNotFoundException Throwable", e)
            false
        } finally {
            // 清理资源
            releaseClassLoader(apkClassLoader)
            restoreFilePermission(apkFile, originalWritable)
        }
    }

    @JvmStatic
    private fun isClassLoadedByApkClassLoader(
        apkClassLoader: ClassLoader,
        className:String
    ):Boolean {
        // loadClass asks the parent first, so equal loaders mean the class came from the APK paths
        // and not the boot classpath.
        val loadedClass = apkClassLoader.loadClass(className)
        // 检查类是否真的由这个ClassLoader加载
        return loadedClass.classLoader == apkClassLoader
    }

    @JvmStatic
    fun isPluginInApk(id: Int, apkPath: String?): Boolean {
        if (apkPath == null) {
            return false
        }
        classInApkMap[id]?.let {
            LogUtil.debugSanitized(TAG, "isPluginInApk classInApkMap return $id, ${it} for:${apkPath}")
            return it
        }
        val targetClass = IPlugin::class.java.name
        val exists = isClassExistsInApk(apkPath, targetClass)
        // False is stored too, including results from unreadable files or failed parsing.
        classInApkMap[id] = exists  // 存入 map
        LogUtil.debugSanitized(TAG, "isPluginInApk isClassExistsInApk return $id, $exists for:${apkPath}")
        return exists
    }

    @JvmStatic
    private fun releaseClassLoader(classLoader: ClassLoader) {
        try {
            // Looked up reflectively and invoked on the given loader; failures are only logged and
            // never change the result.
            val clearAssertionStatus = ClassLoader::class.java.getMethod("clearAssertionStatus")
            clearAssertionStatus?.invoke(classLoader)
        } catch (e: Throwable) {
            LogUtil.errorWithThrowable(TAG, "releaseClassLoader Throwable", e)
        }
    }

    @JvmStatic
    private fun restoreFilePermission(
        apkFile: File,
        needRestore: Boolean
    ):Boolean {
        if (needRestore) {
            try {
                apkFile.setWritable(true)
            } catch (e: SecurityException) {
                LogUtil.errorWithThrowable(TAG, "restoreFilePermission SecurityException", e)
            }
        }
        // False whether or not permission was restored, so callers can return it directly as a
        // negative answer.
        return false
    }

}
