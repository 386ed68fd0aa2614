/*
 * Prepends a directory to the native-library search path of an app's ClassLoader by rewriting its
 * internal DexPathList fields through reflection. installSoPath checks the directory and the cache
 * of finished paths, then tries the V25 routine and, if that throws anything, the V23 routine.
 * Both routines put the new folder at the head of nativeLibraryDirectories, drop any earlier copy,
 * and append the system directories. They then rebuild nativeLibraryPathElements from that
 * combined list with the loader's own makePathElements method. V14 instead rewrites the
 * nativeLibraryDirectories array without rebuilding any elements.
 */
package com.oplus.orange.core.loader

import android.content.Context
import android.os.Build
import com.oplus.orange.core.utils.OrangeLog
import com.oplus.orange.core.utils.ReflectUtil
import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Adds a folder of native libraries to the library search path of a ClassLoader.
 *
 */
internal object OrangeLoadLibrary {

    private val TAG = "OrangeLoadLibrary"
    /**
     * Holds the exact strings already installed. It is only read and written inside the
     * synchronized installSoPath, and it is compared by string, so another spelling of the same
     * directory is installed again.
     */
    private val loadedCaches: MutableList<String> = ArrayList()

    @JvmStatic
    @Synchronized
    @Throws(
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * Returns true when the folder was already installed or an install routine finished. It
     * returns false for a missing or non-directory path or a null ClassLoader. An exception from
     * V23 propagates, and the path is not cached.
     */
    fun installSoPath(context: Context, libRootDir: String): Boolean {

        // A repeat call with the same string skips all reflection and reports success.
        if (loadedCaches.contains(libRootDir)) {
            OrangeLog.d(TAG, "installSoPath, folder has installed")
            return true
        }

        val folder = File(libRootDir)
        if (!(folder.exists() && folder.isDirectory)) {
            OrangeLog.e(TAG, "installSoPath, folder $folder is illegal")
            return false
        }
        val myClassLoader: ClassLoader? = context.classLoader
        if (myClassLoader == null) {
            OrangeLog.e(TAG, "installSoPath, classLoader is illegal")
            return false
        }

        // add this folder into the library search path.
        val sdk = Build.VERSION.SDK_INT
        // The SDK level is only logged; the V23 routine is chosen by V25 failing, not by version.
        // The path is cached only after a routine completes without throwing.
        try {
            V25.install(myClassLoader, folder)
            loadedCaches.add(libRootDir)
        } catch (e: Throwable) {
            OrangeLog.e(TAG, "installSoPath, v25 fail, sdk: $sdk, error: ${e.message}")
            // try 23
            V23.install(myClassLoader, folder)
            loadedCaches.add(libRootDir)
        }
        return true
    }

    /**
     * Works on an array-typed nativeLibraryDirectories field and builds a new array instead of
     * editing the old one.
     */
    object V14 {
        @JvmStatic
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        fun install(classLoader: ClassLoader, folder: File) {
            val pathListField: Field = ReflectUtil.findField(classLoader, "pathList")
            val dexPathList: Any = pathListField[classLoader]
            val nativeLibraryDirectoriesField: Field =
                ReflectUtil.findField(dexPathList, "nativeLibraryDirectories")
            val nativeLibraryDirectories =
                nativeLibraryDirectoriesField[dexPathList] as Array<File>
            val newLibraryPaths = ArrayList<File>(nativeLibraryDirectories.size + 1)
            newLibraryPaths.add(folder)
            // With existing [a, b] and folder b, the loop skips b, so the result is [b, a] and no
            // duplicate is kept.
            for (directory in nativeLibraryDirectories) {
                if (folder != directory) {
                    newLibraryPaths.add(directory)
                }
            }
            val finalNewPaths = newLibraryPaths.toTypedArray<File>()
            nativeLibraryDirectoriesField[dexPathList] = finalNewPaths
        }
    }

    object V23 {
        @JvmStatic
        @Throws(
            IllegalAccessException::class,
            NoSuchFieldException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Differs from V25 only in calling the three-argument makePathElements(List, File, List).
         */
        fun install(classLoader: ClassLoader, newFolder: File) {
            // Add the folder to the path list of ClassLoader.
            val pathListField: Field = ReflectUtil.findField(classLoader, "pathList")
            val dexPathList: Any = pathListField[classLoader] ?: return
            val nativeLibraryDirectoriesField: Field =
                ReflectUtil.findField(dexPathList, "nativeLibraryDirectories")
            val nativeLibraryDirectories = nativeLibraryDirectoriesField[dexPathList]
            // When the field is a mutable list, it is edited in place, so the DexPathList's own
            // nativeLibraryDirectories changes too. Otherwise a fresh list is used that ends up
            // holding only the new folder.
            val newLibraryPaths: MutableList<File> = if (nativeLibraryDirectories is MutableList<*>) {
                nativeLibraryDirectories as MutableList<File>
            } else {
                ArrayList(2)
            }
            // Breaking right after the remove ends the iteration before the list's iterator can
            // throw ConcurrentModificationException. The removal also covers the case where a
            // failed V25 run already inserted the folder into this same list, so no second copy is
            // added.
            for (file in newLibraryPaths) {
                if (newFolder == file) {
                    newLibraryPaths.remove(file)
                    break
                }
            }
            // Index 0 makes this folder searched before all other app and system library
            // directories.
            newLibraryPaths.add(0, newFolder)
            val systemNativeLibraryDirectoriesField: Field = ReflectUtil
                .findField(dexPathList, "systemNativeLibraryDirectories")
            val systemNativeLibraryDirectoriesObj: Any? =
                systemNativeLibraryDirectoriesField[dexPathList]
            // A non-list value, including null, is treated as no system directories.
            val systemNativeLibraryDirectories: List<File> = if (systemNativeLibraryDirectoriesObj is List<*>) {
                systemNativeLibraryDirectoriesObj as List<File>
            } else {
                ArrayList(2)
            }
            val allNativeLibraryDirectories: MutableList<File> = ArrayList(
                newLibraryPaths.size +
                        systemNativeLibraryDirectories.size + 1
            )
            allNativeLibraryDirectories.addAll(newLibraryPaths)
            allNativeLibraryDirectories.addAll(systemNativeLibraryDirectories)
            // With app dirs [a, b] after prepending x, giving [x, a, b], and system dirs [s], the
            // list passed is [x, a, b, s]. The File argument is null, and errors raised while
            // building elements are collected in suppressedExceptions rather than thrown.
            val makeElements: Method? = ReflectUtil.findMethod(
                dexPathList, "makePathElements",
                List::class.java,
                File::class.java,
                List::class.java
            )
            val suppressedExceptions = ArrayList<IOException>()
            val elements: Array<Any> = makeElements?.invoke(
                dexPathList, allNativeLibraryDirectories, null,
                suppressedExceptions
            ) as Array<Any>
            val nativeLibraryPathElementsField: Field = ReflectUtil.findField(dexPathList, "nativeLibraryPathElements")
            // Replacing nativeLibraryPathElements is what changes the lookup, since the elements
            // are rebuilt from the combined list, not just the directory list.
            nativeLibraryPathElementsField[dexPathList] = elements
        }
    }

    object V25 {
        @JvmStatic
        @Throws(
            IllegalAccessException::class,
            NoSuchFieldException::class,
            NoSuchMethodException::class,
            InvocationTargetException::class
        )
        /**
         * Same list rewrite as V23, but it builds elements with the one-argument
         * makePathElements(List).
         */
        fun install(classLoader: ClassLoader, newFolder: File) {
            val pathListField: Field = ReflectUtil.findField(classLoader, "pathList")
            val dexPathList: Any = pathListField[classLoader] ?: return
            val nativeLibraryDirectoriesField: Field =
                ReflectUtil.findField(dexPathList, "nativeLibraryDirectories")
            val nativeLibraryDirectories = nativeLibraryDirectoriesField[dexPathList]
            val newLibraryPaths: MutableList<File> = if (nativeLibraryDirectories is MutableList<*>) {
                nativeLibraryDirectories as MutableList<File>
            } else {
                ArrayList(2)
            }
            for (file in newLibraryPaths) {
                if (newFolder == file) {
                    newLibraryPaths.remove(file)
                    break
                }
            }
            newLibraryPaths.add(0, newFolder)
            val systemNativeLibraryDirectoriesField: Field = ReflectUtil
                .findField(dexPathList, "systemNativeLibraryDirectories")
            val systemNativeLibraryDirectoriesObj: Any? =
                systemNativeLibraryDirectoriesField[dexPathList]
            val systemNativeLibraryDirectories: List<File> = if (systemNativeLibraryDirectoriesObj is List<*>) {
                systemNativeLibraryDirectoriesObj as List<File>
            } else {
                ArrayList(2)
            }
            val allNativeLibraryDirectories: MutableList<File> = ArrayList(
                newLibraryPaths.size +
                        systemNativeLibraryDirectories.size + 1
            )
            allNativeLibraryDirectories.addAll(newLibraryPaths)
            allNativeLibraryDirectories.addAll(systemNativeLibraryDirectories)
            // A result that is not an array becomes null through the safe cast, and that null is
            // written to nativeLibraryPathElements.
            val method = ReflectUtil.findMethod(dexPathList, "makePathElements", List::class.java)
            val elements: Array<Any>? = (method?.invoke(
                dexPathList,
                allNativeLibraryDirectories
            ) as? Array<Any>)
            ReflectUtil.findField(dexPathList, "nativeLibraryPathElements")
                .set(dexPathList, elements)
        }
    }

}
