package reflect.cache

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Cache of [Class.getName] per [KClass], so the name of a given class is computed only once.
 */
internal object ClassNameCache {
    // ConcurrentHashMap can lead to duplicate put, but this should not cause any damage.
    private val cache = ConcurrentHashMap<KClass<*>, String>()

    /**
     * Returns the name of the Java [Class] for the given [kClass].
     */
    @JvmStatic
    fun getClassName(kClass: KClass<*>): String {
        // The read and the put are separate steps; on a miss the name is computed and stored for
        // later calls.
        var name = cache[kClass]
        if (name == null) {
            // Gives the binary name, e.g. "a.B$C" for a nested class C.
            name = kClass.java.name
            cache[kClass] = name
        }
        return name
    }
}
