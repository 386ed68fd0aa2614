/*
 * Reflection helpers that find fields and methods by walking a class's superclass chain and making
 * each hit accessible, plus helpers that construct objects and write fields. The find variants
 * start from an instance's runtime class and throw when nothing matches. getField and getMethod
 * start from a given class, fall back to its directly implemented interfaces and return null
 * instead. Every writeField overload ends in getField, so a missing field makes the write do
 * nothing.
 */
package com.oplus.orange.utils

import com.oplus.rensalia.base.utils.LogUtil
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * ReflectUtil
 */
object ReflectUtil {
    private const val TAG = "ReflectUtil"

    @JvmStatic
    @Throws(NoSuchFieldException::class)
    fun findField(instance: Any, name: String): Field {
        // The search starts at the runtime class, so a field declared in a subclass hides a
        // same-named one in a superclass, and the first declaration found wins.
        var clazz: Class<*>? = instance.javaClass
        while (clazz != null) {
            try {
                val field = clazz.getDeclaredField(name)
                if (!field.isAccessible) {
                    field.isAccessible = true
                }
                return field
            } catch (e: NoSuchFieldException) {
                // ignore and search next
            }
            clazz = clazz.superclass
        }
        // This is reached only once the superclass chain runs out past Object, meaning no class in
        // the chain declares the name.
        throw NoSuchFieldException("Field $name not found in ${instance.javaClass}")
    }

    @JvmStatic
    @Throws(NoSuchMethodException::class)
    fun findMethod(instance: Any, name: String, vararg parameterTypes: Class<*>): Method {
        var clazz: Class<*>? = instance.javaClass
        while (clazz != null) {
            try {
                // getDeclaredMethod needs the exact declared parameter types, so passing a
                // supertype of a parameter's type does not match.
                val method = clazz.getDeclaredMethod(name, *parameterTypes)
                if (!method.isAccessible) {
                    method.isAccessible = true
                }
                return method
            } catch (e: NoSuchMethodException) {
                // ignore and search next
            }
            clazz = clazz.superclass
        }
        throw NoSuchMethodException(
            "Method $name with parameters ${parameterTypes.asList()} not found in ${instance.javaClass}"
        )
    }

    /**
     * 获取字段
     */
    @JvmStatic
    fun getField(cls: Class<*>, fieldName: String): Field? {
        var clazz: Class<*>? = cls
        // field stays null through the loop, because a successful lookup returns at once and a
        // failed one throws before the assignment, so the interface pass below always starts from
        // null.
        var field: Field? = null

        while (clazz != null) {
            try {
                field = clazz.getDeclaredField(fieldName)
                if (!field.isAccessible) {
                    field.isAccessible = true
                }
                return field
            } catch (e: NoSuchFieldException) {
                // ignore and search next
            }
            clazz = clazz.superclass
        }

        /**
         * Need to check interfaces too.
         */
        for (iface in cls.interfaces) {
            try {
                val classField = iface.getField(fieldName)
                // Only interfaces declared directly on cls are checked, through the public
                // getField. The first match is kept and a second match throws. For example, if cls
                // implements A and B and both declare a constant X, looking up X raises
                // IllegalArgumentException.
                if (field != null) {
                    throw IllegalArgumentException(
                        String.format(
                            "Reference to field %s is ambiguous relative to %s" +
                                "; a matching field exists on two or more implemented interfaces.",
                            fieldName, cls
                        )
                    )
                }

                field = classField
            } catch (e: NoSuchFieldException) {
                // ignore
            }
        }
        return field
    }

    /**
     * Get a method of the specified class.
     */
    @JvmStatic
    fun getMethod(
        cls: Class<*>,
        methodName: String?,
        vararg parameterTypes: Class<*>
    ): Method? {
        var clazz: Class<*>? = cls
        var method: Method? = null

        while (clazz != null) {
            try {
                method = clazz.getDeclaredMethod(methodName, *parameterTypes)
                if (!method.isAccessible) {
                    method.isAccessible = true
                }
                return method
            } catch (e: NoSuchMethodException) {
                // ignore and search next
            }

            clazz = clazz.superclass
        }

        /*
         * Need to check interfaces too.
         */
        for (iface in cls.interfaces) {
            try {
                // This is the same fallback as in getField: the first public method found on a
                // directly implemented interface is kept, and a second match throws
                // IllegalArgumentException.
                val classMethod = iface.getMethod(methodName, *parameterTypes)
                if (method != null) {
                    throw IllegalArgumentException(
                        String.format(
                            "Reference to field %s is ambiguous relative to %s" +
                                "; a matching field exists on two or more implemented interfaces.",
                            methodName,
                            cls
                        )
                    )
                }

                method = classMethod
            } catch (e: NoSuchMethodException) {
                // ignore
            }

        }
        return method
    }

    /**
     * Get an instance of the specified object.
     *
     * @param cls          class instance.
     * @param paramsClass  class of constructor parameter.
     * @param params       constructor parameter.
     * @return class instance.
     */
    @JvmStatic
    fun getObjectWithParams(
        cls: Class<*>,
        paramsClass: Array<Class<*>>,
        params: Array<Any?>
    ): Any? {
        return try {
            // getConstructor finds only public constructors, so setting isAccessible afterwards
            // does not extend the lookup to non-public ones.
            val constructor = cls.getConstructor(*paramsClass)
            constructor.isAccessible = true
            constructor.newInstance(*params)
        } catch (e: Throwable) {
            // Any failure, whether a missing constructor or an exception thrown inside it, is
            // logged and answered with a new plain Any instead of null.
            LogUtil.error(TAG, "getObjectWithParams err. ${e.message}")
            return Any()
        }
    }

    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun writeField(target: Any, fName: String, value: Any?) {
        val c: Class<*> = target.javaClass
        // The field is resolved against the target's runtime class, including its superclasses and
        // directly implemented interfaces, through getField.
        writeField(c, target, fName, value)
    }

    /**
     * Set field.
     */
    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun writeField(c: Class<*>, o: Any?, fName: String, value: Any?) {
        writeField(getField(c, fName), o, value)
    }

    /**
     * write field
     */
    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun writeField(field: Field?, target: Any?, value: Any?) {
        // When getField found nothing, the ?. call skips the write without notice. Otherwise
        // Field.set can still throw IllegalAccessException, or IllegalArgumentException when the
        // target or value has the wrong type.
        field?.set(target, value)
    }
}
