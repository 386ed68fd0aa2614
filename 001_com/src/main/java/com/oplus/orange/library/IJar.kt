/*
 * Lifecycle callbacks for jar-loaded code, given the two class loaders named in onCreate.
 */
package com.oplus.orange.library

interface IJar {
    fun onCreate(hClassLoader: ClassLoader, pClassLoader: ClassLoader)
    fun onDestroy()
}
