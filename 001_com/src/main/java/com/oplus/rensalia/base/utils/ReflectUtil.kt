/*
 * Creates instances from class names by reflection. getObject uses the no-arg constructor and
 * turns any failure into a logged null. getObjectWithParams picks a public constructor by
 * parameter types and rethrows failures wrapped in RuntimeException.
 */
package com.oplus.rensalia.base.utils

object ReflectUtil {
    private const val TAG = "ReflectUtil"

    fun <T> getObject(className: String): T? {
        var value: T?
        try {
            // The cast to T is unchecked, so a wrong type is not caught here; callers such as
            // UpdateManager check it with as?.
            value = Class.forName(className).newInstance() as T
        } catch (e: Throwable) {
            LogUtil.e(TAG, "getObject err. ${e.message}")
            value = null
        }
        return value
    }

    @JvmStatic
    fun <T> getObjectWithParams(
        className: String,
        paramsClass: Array<Class<*>>,
        params: Array<Any?>
    ): T? {
        try {
            val constructor = Class.forName(className).getConstructor(*paramsClass)
            constructor.isAccessible = true
            return constructor.newInstance(*params) as T
        } catch (exception: Exception) {
            throw RuntimeException(exception)
        }
    }
}
