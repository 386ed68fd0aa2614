package com.oplus.orange.core.loader

import dalvik.system.DexClassLoader

/**
 * Plugin classloader
 *
 * Orange's own DexClassLoader, used to load the classes of plugins.
 */
internal class PluginClassLoader : DexClassLoader {
    /**
     * Used only by toString.
     */
    private var id :String? = null

    /**
     * Instantiate
     *
     * @param resId resource's id of plugin
     * @param orangeLoader host class loader
     * @param dexPath dex path
     * @param optPath optmized dex cache path
     * @param libPath native lib path
     * @param parent parent ClassLoader
     */
    constructor(resId: String, orangeLoader: HostClassLoader?, dexPath: String?,
                optPath: String, libPath: String, parent: ClassLoader?
    ) : this(dexPath, optPath, libPath, parent) {
        id = resId
        // Holds the original loader behind orangeLoader, not the HostClassLoader itself. It is
        // null when orangeLoader is null.
        host = orangeLoader?.getOrig()
    }

    /**
     * Its initializer runs before the secondary constructor body, so the value assigned there is
     * kept.
     */
    private var host : ClassLoader? = null

    override fun toString(): String {
        return "PluginClassLoader@$id::$parent"
    }

    /**
     * @param dexPath dex path
     * @param optPath optmized dex cache path
     * @param libPath native lib path
     * @param parent parent ClassLoader
     */
    constructor(dexPath: String?, optPath: String, libPath: String, parent: ClassLoader?): super(dexPath, optPath, libPath, parent)
}
