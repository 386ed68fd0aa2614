/*
 * Wraps Java reflection to find fields, methods and constructors, to read and write fields, to
 * clear a field's final flag, and to add a directory to a dex class loader's native library search
 * path. The field and method lookups start at a class and climb its superclass chain through
 * declared members, and they make every member they find accessible. The Class-based variants then
 * fall back to public members of the directly implemented interfaces. Every readField and
 * writeField overload ends in the Field-based pair, which returns null or does nothing when the
 * lookup found no field. addNativeLibraryDir uses findField to reach into the loader's pathList,
 * appends the directory and then regenerates the element array through a private helper.
 */
package com.oplus.orange.core.utils

import dalvik.system.BaseDexClassLoader
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.jvm.JvmStatic

/**
 * Utility class for class field reflection and method reflection.
 */
object ReflectUtil {

    /**
     * Find [Class] specified by class name
     */
    @Throws(ClassNotFoundException::class)
    @JvmStatic
    fun getClass(className: String): Class<*> = Class.forName(className)

    /**
     * Find [Field] by name in a class. This searches all super class as well.
     */
    @Throws(NoSuchFieldException::class)
    @JvmStatic
    fun findField(instance: Any, name: String): Field {
        // The search starts at the instance's runtime class, so a field declared in a subclass
        // wins over a same-named field in a parent.
        var clazz: Class<*>? = instance.javaClass
        while (clazz != null) {
            try {
                // getDeclaredField sees private members but only on this exact class, which is why
                // the loop moves up one superclass at a time.
                val field = clazz.getDeclaredField(name)
                // Accessibility is enabled so that callers can read and write private or protected
                // fields with no further setup.
                if (!field.isAccessible) {
                    field.isAccessible = true
                }
                return field
            } catch (e: NoSuchFieldException) {
            }
            // A miss on this level is swallowed and the search continues in the parent; the loop
            // ends after Object, whose superclass is null.
            clazz = clazz.superclass
        }
        // Reached only when no class in the chain declares the name; unlike getField, this method
        // does not search interfaces.
        throw NoSuchFieldException("Field " + name + " not found in " + instance.javaClass)
    }

    /**
     * Find the indicate field
     */
    @JvmStatic
    fun getField(cls: Class<*>, fieldName: String): Field? {
        // This is the same superclass walk as findField, but it starts from a given class, and a
        // miss yields null instead of an exception.
        var clazz: Class<*>? = cls
        while (clazz != null) {
            try {
                val field = clazz.getDeclaredField(fieldName)
                if (!field.isAccessible) {
                    field.setAccessible(true)
                }
                return field
            } catch (e: NoSuchFieldException) {
            }
            clazz = clazz.superclass
        }
        var res: Field? = null
        // This fallback runs only when no class in the chain declares the field: each directly
        // implemented interface of cls is asked for a public field, and Class.getField also
        // searches that interface's superinterfaces.
        for (iface in cls.interfaces) {
            try {
                val field = iface.getField(fieldName)
                // A second interface that supplies the same name makes the reference ambiguous;
                // for example, if cls implements A and B and both define FLAG, the method throws
                // instead of choosing one.
                if (res != null) {
                    throw IllegalArgumentException(
                        String.format(
                            "Reference to field %s is ambiguous relative to %s" +
                                    "; a matching field exists on two or more implemented interfaces.",
                            fieldName, cls
                        )
                    )
                } else {
                    res = field
                }
            } catch (e: NoSuchFieldException) {
            }
        }
        // Null when neither the class chain nor any interface has the field.
        return res
    }

    /**
     * Find [Method] by name and parameters in a class. This searches all super class as well.
     */
    @Throws(NoSuchMethodException::class)
    @JvmStatic
    fun findMethod(instance: Any, name: String, vararg parameterTypes: Class<*>): Method {
        var clazz: Class<*>? = instance.javaClass
        while (clazz != null) {
            try {
                // Parameter types must match exactly; for example, Int::class.javaPrimitiveType
                // will not match a foo(Integer) parameter.
                val method = clazz.getDeclaredMethod(name, *parameterTypes)
                if (!method.isAccessible) {
                    method.isAccessible = true
                }
                return method
            } catch (e: NoSuchMethodException) {
            }
            clazz = clazz.superclass
        }
        // Thrown only after the whole chain misses; the message lists the parameter types so that
        // overloads can be told apart.
        throw NoSuchMethodException("Method " + name + " with parameters " +
                parameterTypes.asList() + " not found in " + instance.javaClass)
    }

    /**
     * Find the indicate method
     */
    @JvmStatic
    fun getMethod(cls: Class<*>, methodName: String?, vararg parameterTypes: Class<*>): Method? {
        // This is the method counterpart of getField: a superclass walk over declared methods,
        // then public methods on the directly implemented interfaces, with null returned when
        // nothing matches.
        var clazz: Class<*>? = cls
        while (clazz != null) {
            try {
                val method = clazz.getDeclaredMethod(methodName, *parameterTypes)
                if (!method.isAccessible) {
                    method.setAccessible(true)
                }
                return method
            } catch (e: NoSuchMethodException) {
            }
            clazz = clazz.superclass
        }
        var res: Method? = null
        for (iface in cls.interfaces) {
            try {
                val method = iface.getMethod(methodName, *parameterTypes)
                // As in getField, a match on two interfaces throws IllegalArgumentException
                // instead of choosing one.
                if (res != null) {
                    throw IllegalArgumentException(
                        String.format(
                            "Reference to field %s is ambiguous relative to %s" +
                                    "; a matching field exists on two or more implemented interfaces.",
                            methodName,
                            cls
                        )
                    )
                } else {
                    res = method
                }
            } catch (e: NoSuchMethodException) {
            }
        }
        return res
    }

    /**
     * Create a new instance of the Class.c with the corresponding parameter type and parameters.
     * @param cls: the class which will be instantiated
     * @param paramsClass: parameter type of constructor
     * @param params: parameter of constructor
     * @return the object which instantiated from cls
     */
    @JvmStatic
    fun getObjectWithParams(
        cls: Class<*>, paramsClass: Array<Class<*>>, params: Array<Any?>
    ): Any {
        try {
            // getConstructor returns only a public constructor whose parameter types equal
            // paramsClass, in the same order; params are then passed by position and must line up
            // with those types.
            val methodCon = cls.getConstructor(*paramsClass)
            methodCon.isAccessible = true
            return methodCon.newInstance(*params)
        } catch (ex: Exception) {
            // Every reflective failure, including a missing constructor or an exception thrown
            // inside the constructor, is rethrown unchecked with its cause kept.
            throw RuntimeException(ex)
        }
    }

    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun readField(c: Class<*>, target: Any?, fieldName: String): Any? {
        // The name is resolved with getField, so interface constants can be reached too; target
        // may be null for a static field, and an unknown name returns null instead of throwing.
        return readField(getField(c, fieldName), target)
    }

    /**
     *   After calling this method, field is no longer final.
     *   Errors while changing the modifiers are ignored.
     *   NOTE:this method has side effects on Field
     */
    @JvmStatic
    fun removeFieldFinalModifier(field: Field?) {
        // A null field, which is what getField returns on a miss, is ignored so that callers can
        // chain the two calls.
        if (field == null) return
        if (Modifier.isFinal(field.modifiers)) {
            try {
                // Looks up the modifiers field declared on java.lang.reflect.Field itself; if the
                // runtime has no such field, NoSuchFieldException is caught below and the field
                // stays final.
                val f = Field::class.java.getDeclaredField("modifiers")
                // Records whether access had to be granted, so that the finally block can restore
                // the modifiers Field's original accessibility.
                val accessFlag = !f.isAccessible
                if (accessFlag) {
                    f.setAccessible(true)
                }
                try {
                    // Only the FINAL bit is cleared; for example, private static final (0x1A)
                    // becomes private static (0x0A).
                    f.setInt(
                        field,
                        field.modifiers and Modifier.FINAL.inv()
                    )
                } finally {
                    if (accessFlag) {
                        f.setAccessible(false)
                    }
                }
            } catch (ex: NoSuchFieldException) {
                //do nothing
            } catch (e: IllegalAccessException) {
                //do nothing
            }
        }
    }

    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun readField(field: Field?, target: Any?): Any? {
        // This is the end point of every read overload: a null field gives null, and Field.get
        // ignores target for a static field.
        return field?.get(target)
    }

    /**
     * 根据[field]的public or private 完成对field中的object进行赋值
     */
    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun writeField(field: Field?, target: Any?, value: Any?) {
        // A null field from a failed lookup makes this call a silent no-op instead of an error.
        field?.set(target, value)
    }

    @JvmStatic
    @Throws(IllegalAccessException::class)
    fun writeField(c: Class<*>, o: Any?, fName: String, value: Any?) {
        // fName is looked up through getField, so a missing name ends in the silent no-op above.
        writeField(getField(c, fName), o, value)
    }

    /**
     * Read an object from an instance field.
     */
    @Throws(IllegalAccessException::class)
    @JvmStatic
    fun readField(target: Any, fieldName: String): Any? {
        // Uses the instance's runtime class, so fields declared in any of its superclasses are
        // found as well.
        return readField(target.javaClass, target, fieldName)
    }

    /**
     * Write an object to an instance field.
     */
    @Throws(IllegalAccessException::class)
    @JvmStatic
    fun writeField(target: Any, fName: String, value: Any?) {
        writeField(target.javaClass, target, fName, value)
    }

    /**
     * Appends a directory to the native library search path of the class loader's pathList.
     */
    @JvmStatic
    fun addNativeLibraryDir(classLoader: BaseDexClassLoader, nativeLibraryDir: String) {
        OrangeLog.w(
            TAG, "addNativeLibraryDir classLoader:${
                OrangeLog.maskPath(classLoader.toString())
            } nativeLibraryDir:${
                OrangeLog.maskPath(
                    nativeLibraryDir
                )
            }"
        )
        try {
            val nativeDirFile = File(nativeLibraryDir)
            // A missing path or a path that is not a directory is logged and skipped, and the
            // loader is left unchanged.
            if (!nativeDirFile.exists() || !nativeDirFile.isDirectory) {
                OrangeLog.wMask(
                    TAG, "addNativeLibraryDir: " +
                            "nativeLibraryDir does not exist or is not a directory: $nativeLibraryDir"
                )
                return
            }
            // findField throws if pathList is absent, and the outer catch turns that failure into
            // a log line.
            val dexPathListField = findField(classLoader, "pathList")
            val dexPathList = dexPathListField.get(classLoader)
            if (dexPathList == null) {
                OrangeLog.e(TAG, "addNativeLibraryDir: pathList is null")
                return
            }
            val nativeLibraryDirectoriesField = findField(dexPathList, "nativeLibraryDirectories")
            // The safe cast gives null both when the field holds null and when it is not a
            // MutableList, and in both cases the method stops here without changes.
            val nativeLibraryDirectories =
                nativeLibraryDirectoriesField.get(dexPathList) as? MutableList<File?>
            if (nativeLibraryDirectories == null) {
                OrangeLog.e(
                    TAG,
                    "addNativeLibraryDir: nativeLibraryDirectories is null or not a MutableList"
                )
                return
            }
            // File.equals compares path names, so a directory that is already present is not added
            // twice; the list is the loader's own and is changed in place.
            if (!nativeLibraryDirectories.contains(nativeDirFile)) {
                nativeLibraryDirectories.add(nativeDirFile)
                // The elements field is separate from the directory list, so the element array is
                // regenerated from the list right after the add.
                rebuildNativeLibraryPathElements(dexPathList, nativeLibraryDirectories)
                OrangeLog.dMask(
                    TAG,
                    "addNativeLibraryDir: successfully added $nativeLibraryDir to nativeLibraryDirectories"
                )
            } else {
                OrangeLog.dMask(
                    TAG,
                    "addNativeLibraryDir: $nativeLibraryDir already exists in nativeLibraryDirectories"
                )
            }
        } catch (e: Throwable) {
            // Any throwable is logged and swallowed, including a failure inside the rebuild; in
            // that case the directory may already be in the list.
            OrangeLog.e(TAG, "addNativeLibraryDir: failed to add nativeLibraryDir, error: ${e.message}")
        }
    }

    /**
     * Regenerates nativeLibraryPathElements from the given directories followed by the system
     * directories, so the app paths come first; if the elements field is absent, the method
     * returns without changes.
     */
    private fun rebuildNativeLibraryPathElements(dexPathList: Any, dirs: List<File?>) {
        val elementsField = getField(dexPathList.javaClass, "nativeLibraryPathElements") ?: return
        val allDirs = ArrayList<File?>(dirs)
        // System directories that are missing or are not a list are simply left out.
        val systemDirs = getField(dexPathList.javaClass, "systemNativeLibraryDirectories")
            ?.get(dexPathList) as? List<File?>
        if (systemDirs != null) allDirs.addAll(systemDirs)
        // makePathElements is found by its single List parameter and is invoked with a null
        // receiver, which reflection allows only for a static method.
        val makePathElements = findMethod(dexPathList, "makePathElements", List::class.java)
        elementsField.set(dexPathList, makePathElements.invoke(null, allDirs))
    }

    private const val TAG = "ReflectUtil"
}
