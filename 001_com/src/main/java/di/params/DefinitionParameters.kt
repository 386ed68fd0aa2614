/*
 * Hands out values from a fixed list by requested type. nextValue reads the element at the shared
 * cursor index and returns it only if it is an instance of the class. On a match it moves the
 * cursor forward, stopping at the last element. findInstance tries the cursor first and, while
 * firstMatch is null, falls back to the first element of any position matching the class.
 */
package di.params

import kotlin.reflect.KClass

/**
 * Description: 用于定义对象之间的获取对应的依赖参数所用到的工具类
 */
@Suppress("UNCHECKED_CAST")
open class DefinitionParameters(_values: List<Any> = arrayListOf()) {

    val values = _values
    var index = 0
    val firstMatch: Boolean? = null

    fun <T> nextValue(kClass: KClass<*>): T? {
        var value: Any? = values[index]
        value = if (kClass.isInstance(value)) {
            value
        } else {
            null
        }
        // The cursor stays at lastIndex, so repeated calls keep rereading the final element
        // instead of indexing past the end.
        if (value != null && index < values.lastIndex) {
            index++
        }
        return value as T?
    }

    open fun <T> findInstance(clazz: KClass<*>): T? {
        // nextValue indexes values[index] directly, so this check is what keeps an empty list from
        // throwing; e.g. values ["a", 5] asking for Int: "a" fails, cursor stays 0, and the scan
        // returns 5.
        if (values.isNotEmpty()) {
            if (firstMatch == null) {
                val value = nextValue<Any>(clazz)
                if (value != null) {
                    return value as T?
                } else {
                    values.forEach {
                        if (clazz.isInstance(it)) return it as T?
                    }
                }
            } else {
                return if (firstMatch == true) {
                    nextValue(clazz)
                } else {
                    values.forEach {
                        if (clazz.isInstance(it)) return it as T?
                    }
                    null
                }
            }
        }
        return null
    }

    final override fun toString(): String {
        return "DefinitionParameters${values.toList()}"
    }
}
