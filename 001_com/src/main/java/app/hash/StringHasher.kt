/*
 * Holds a shared instance, a concurrent String-to-Boolean map and a static string hash; only the
 * hash has logic here.
 */
package app.hash

import java.util.concurrent.ConcurrentHashMap

class StringHasher private constructor() {
    companion object {
        val instance = StringHasher()
        val cache = ConcurrentHashMap<String, Boolean>()

        /**
         * FNV-1a hash of [s], mixed with a murmur-style finalizer.
         */
        @JvmStatic
        fun hash(s: String): Int {
            var hash = -0x7ee3623b
            // Each character is XORed into the running value, which is then multiplied; overflow
            // wraps as Kotlin Int arithmetic does.
            for (i in 0 until s.length) {
                hash = hash xor s[i].toInt()
                hash *= 0x1000193
            }
            // These shift, XOR and multiply rounds mix the loop result again; an empty string
            // skips the loop and goes straight here.
            hash = hash xor (hash ushr 16)
            hash *= -0x7a143595
            hash = hash xor (hash ushr 13)
            hash *= -0x3d4d51cb
            hash = hash xor (hash ushr 16)
            return hash
        }
    }
}
