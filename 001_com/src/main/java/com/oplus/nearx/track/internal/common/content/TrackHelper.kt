package com.oplus.nearx.track.internal.common.content

import android.content.Context
import com.google.common.collect.m1
import com.oplus.nearx.track.internal.utils.LogUtil
import java.lang.reflect.Method

object TrackHelper {
    private var appContext: Context? = null
    private var tag: String? = null

    fun getContext(): Context? {
        appContext?.let {
            return it
        }
        return null
    }
    /**
     * Logs an IllegalArgumentException with the given message when the expression is false.
     *
     * @param errorMessage the exception message to use if the check fails
     * @param expression a boolean expression
     */
    fun checkArgument(errorMessage: String, expression: Boolean) {
        if (!expression) {
            // The exception only carries a stack trace into the log. It is never thrown, so
            // callers continue after a failed check.
            val e = IllegalArgumentException(errorMessage)
            LogUtil.logger.e("Preconditions", e.localizedMessage, e)
        }
    }
    /**
     * Ensures that an object reference passed as a parameter to the calling method is not null.
     *
     * @param reference an object reference
     * @param errorMessage the exception message to use if the check fails
     * @throws NullPointerException if `reference` is null
     */
    fun checkNotNull(reference: Any?, errorMessage: String?) {
        if (reference == null) {
            throw NullPointerException(errorMessage)
        }
    }
    /**
     * 封装反射调用
     */
    fun invokeMethod(
        obj: Any,
        paramTypes: Array<Class<*>>,
        params: Array<out Any>
    ): Any? {
        try {
            // Resolving obj's own runtime class means hasFeature must be declared there.
            // getDeclaredMethod does not search superclasses.
            val clz: Class<Any> =
                (Class.forName(obj.javaClass.name)) as Class<Any>
            val protozzMethod: Method =
                clz.getDeclaredMethod("hasFeature", *paramTypes)
            // This allows non-public methods to be called.
            protozzMethod.setAccessible(true)
           return protozzMethod.invoke(obj, *params)
        } catch (e: java.lang.Exception) {
            m1.f(
                "AcIntercept.Reflect",
                "invokeMethod exception " + e.message + ",obj:" + obj
                            + "methodName:" + "hasFeature" + "paramTypes:" + paramTypes + ", params:" + params
            )
        }
        return null
    }

    /**
     * 封装反射调用指定类中的非实例方法。即静态方法
     *
     * @param clzName 类全路径
     */
    fun invokeStaticMethod(
        clzName: String, methodName: String, paramTypes: Array<Class<*>>,
        params: Array<out Any>
    ): Any? {
        try {
            val clz: Class<Any> = Class.forName(clzName) as Class<Any>
            val protozzMethod: Method = clz.getDeclaredMethod(methodName, *paramTypes)
            protozzMethod.setAccessible(true)
            // The null receiver fits only static methods. An instance method throws here and is
            // logged by the catch below.
            return protozzMethod.invoke(null, *params)
        } catch (e: java.lang.Exception) {
            m1.f(
                "AcIntercept.Reflect",
                "invokeStaticMethod1 exception " + e.message + ",clzName:" + clzName + "methodName:" + methodName + "paramTypes:" + paramTypes + ", params:" + params
            )
        }
        return null
    }
}
