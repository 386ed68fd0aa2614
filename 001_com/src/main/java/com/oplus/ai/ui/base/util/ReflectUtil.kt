/*
 * Creates an object by class name through its no-argument constructor, logging any Throwable and
 * returning null instead.
 */
package com.oplus.ai.ui.base.util

object ReflectUtil {

    @JvmStatic
    fun <T> createInstance(className: String) : T? {
        return try {
            Class.forName(className).newInstance() as T
        } catch (e: Throwable) {
            AppLogger.e("ReflectUtil", "getObject err. ${e.message}")
            null
        }
    }
}
