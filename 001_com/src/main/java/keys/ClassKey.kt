/*
 * Qualifier named by a class's Java name, which ClassNameCache computes once per KClass.
 */
package keys

import reflect.cache.ClassNameCache
import kotlin.reflect.KClass

public class ClassKey(public val type: KClass<*>) : Qualifier {
    private val name = ClassNameCache.getClassName(type)

    override val value: String
        get() = name

    /**
     * Equality and hash use only that name, so keys for two KClass values with the same Java name
     * are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || ClassKey::class.java != other::class.java) return false

        other as ClassKey
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = name
}
