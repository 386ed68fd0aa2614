/*
 * Routes class, resource, native-library and package lookups for the host, preferring other
 * sources over its own. It is a PathClassLoader built with an empty dex path, so its own search
 * list holds nothing unless the constructor's optimization flag copies the origin loader's
 * pathList into it. Class loading asks the InstallManager first, then the origin loader, and only
 * then the parent chain and this loader's own path list. Resources, libraries and packages are
 * fetched by calling the origin loader's protected methods through Method objects that the init
 * block resolves once. Each such call falls back to this loader's inherited lookup on a reflection
 * error.
 */
package com.oplus.orange.core.loader

import com.oplus.orange.core.install.InstallManager
import com.oplus.orange.core.utils.OrangeLog
import com.oplus.orange.core.utils.ReflectUtil
import dalvik.system.PathClassLoader
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.URL
import java.util.Enumeration

/**
 * Orange's own ClassLoader for the host.
 *
 * Classes are looked up through the [InstallManager] first, then in the original
 * ClassLoader of the host, and last in this loader itself. Resources, libraries and
 * packages are taken from the original ClassLoader.
 *
 * @param parent parent ClassLoader
 * @param origin original ClassLoader
 */
internal class HostClassLoader(
    parent: ClassLoader?,
    private val installManager: InstallManager,
    private val origin: ClassLoader,
    optimization: Boolean
) : PathClassLoader("", "", parent) {

    /**
     * Protected ClassLoader methods resolved on the origin loader's class by initMethods; a null
     * entry means it was not found.
     */
    private var findLibraryMethod: Method? = null
    private var findResourceMethod: Method? = null
    private var findResourcesMethod: Method? = null
    private var getPackageMethod: Method? = null

    /**
     * Reads the named field from orig's class and writes that value into this loader. The final
     * modifier is removed first so the write is allowed. A missing field returns quietly, and an
     * IllegalAccessException is logged, not thrown.
     */
    private fun copyFieldValue(field: String, orig: ClassLoader) {
        try {
            val f = ReflectUtil.getField(orig.javaClass, field) ?: return
            ReflectUtil.removeFieldFinalModifier(f)
            ReflectUtil.writeField(f, this, ReflectUtil.readField(f, orig))
        } catch (e: IllegalAccessException) {
            OrangeLog.e(TAG, "copyFieldValue $field failed. ${e.message}")
        }
    }

    /**
     * With the origin's pathList in place, the inherited findClass, findResource and findLibrary
     * search the same dex and library entries as the origin loader.
     */
    private fun copyFromOriginal(orig: ClassLoader) {
        // Only the pathList is copied from the original ClassLoader.
        copyFieldValue("pathList", orig)
    }

    /**
     * Each method is made accessible because these ClassLoader methods are protected and are later
     * invoked on another loader instance.
     */
    private fun initMethods(cl: ClassLoader) {
        val c: Class<*> = cl.javaClass
        findResourceMethod = ReflectUtil.getMethod(
            c,
            "findResource",
            String::class.java
        )
        findResourceMethod?.isAccessible = true
        findResourcesMethod = ReflectUtil.getMethod(
            c,
            "findResources", String::class.java
        )
        findResourcesMethod?.isAccessible = true
        findLibraryMethod = ReflectUtil.getMethod(
            c, "findLibrary", String::class.java
        )
        findLibraryMethod?.isAccessible = true
        getPackageMethod = ReflectUtil.getMethod(
            c,
            "getPackage",
            String::class.java
        )
        getPackageMethod?.isAccessible = true
    }

    /**
     * Plain delegation: it searches this loader's own pathList, which is empty unless
     * copyFromOriginal ran.
     */
    @Throws(ClassNotFoundException::class)
    public override fun findClass(className: String): Class<*> {
        return super.findClass(className)
    }

    /**
     * Uses the origin's answer when the reflective call returns a non-null path. On a null result,
     * a missing method or a reflection error, it falls back to this loader's own search.
     */
    public override fun findLibrary(libName: String?): String? {
        try {
            (findLibraryMethod?.invoke(origin, libName) as String?)?.let { return it }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return super.findLibrary(libName)
    }

    /**
     * The origin's result is returned as is, even when null; the inherited lookup runs only after
     * a caught reflection error.
     */
    public override fun findResource(resName: String?): URL? {
        try {
            return findResourceMethod!!.invoke(origin, resName) as URL?
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return super.findResource(resName)
    }

    /**
     * As with findResource, the origin's enumeration is used unless the reflective call throws one
     * of the caught exceptions.
     */
    public override fun findResources(resName: String?): Enumeration<URL> {
        try {
            return findResourcesMethod!!.invoke(
                origin,
                resName
            ) as Enumeration<URL>
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        return super.findResources(resName)
    }

    fun getOrig(): ClassLoader? {
        return origin
    }

    /**
     * Tries three sources in turn: the origin loader, then the inherited lookup, then a new
     * definition, so a non-empty name never yields null. A null or empty name returns null at
     * once.
     */
    public override fun getPackage(name: String?): Package? {
        var p: Package? = null
        if (name.isNullOrEmpty()) return p
        try {
            p = getPackageMethod?.invoke(origin, name) as Package?
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        } catch (e: InvocationTargetException) {
            e.printStackTrace()
        }
        if (p == null) {
            p = super.getPackage(name)
        }
        // Defines the package in this loader with placeholder titles, versions and vendors and no
        // sealing URL. Later calls then find it through super.getPackage.
        if (p == null) {
            p = definePackage(
                name, "Unknown", "0.0", "Unknown",
                "Unknown", "0.0", "Unknown", null
            )
        }
        return p
    }

    /**
     * Lookup order is InstallManager, then the origin loader, then the inherited parent-first
     * search. A null from loadClassIfNeed means "not handled" and moves on to the next source.
     */
    @Throws(ClassNotFoundException::class)
    public override fun loadClass(className: String, resolve: Boolean): Class<*> {
        // Try to load from sub classloaders
        installManager.loadClassIfNeed(className, resolve)?.let { return it }
        // Try to load from original classloader
        return try {
            // Any Throwable from the origin, not just ClassNotFoundException, sends the lookup to
            // the inherited search.
            origin.loadClass(className)
        } catch (e: Throwable) {
            super.loadClass(className, resolve)
        }
    }

    /**
     * For an origin PathClassLoader this gives
     * "[orange:com.oplus.orange.core.loader.HostClassLoader, base:
     * dalvik.system.PathClassLoader]".
     */
    override fun toString(): String {
        return "[orange:" + HostClassLoader::class.java.name + ", base: " + origin.javaClass.name + "]"
    }

    companion object {

        private const val TAG = "OrangeClassLoader"
    }

    /**
     * This init block comes after the property declarations, and Kotlin runs initializers in
     * textual order. That order lets the Method fields start as null before initMethods fills
     * them. Placed above them, their null initializers would overwrite the resolved methods.
     */
    init {
        if (optimization) {
            copyFromOriginal(origin)
        }
        initMethods(origin)
    }
}
