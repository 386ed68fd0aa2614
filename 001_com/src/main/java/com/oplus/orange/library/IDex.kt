/*
 * Lifecycle callbacks for dex-loaded code, given the host context and a class loader.
 */
package com.oplus.orange.library

import android.content.Context

interface IDex {
    fun onCreate(host: Context, classLoader: ClassLoader)
    fun onDestroy()

}
