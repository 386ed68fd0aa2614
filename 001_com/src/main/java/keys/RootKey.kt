/*
 * Qualifier with fixed value _root_; every instance equals every other and shares one hash.
 */
package keys

public class RootKey : Qualifier {
    override val value: String = "_root_"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RootKey) return false

        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int = value.hashCode()

    override fun toString(): String = value
}
