/*
 * Defines a hash value abstraction with one Int-backed implementation that returns the hash or
 * copies its bytes into an array.
 */
package com.oplus.nearx.track.internal.utils

import java.io.Serializable

abstract class HashCode {
    public abstract fun writeBytesToImpl(dest: ByteArray?, offset: Int, maxLength: Int)
    public abstract fun asInt(): Int

    companion object

    class IntHashCode constructor(val hash: Int) :
        HashCode(), Serializable {
        override fun asInt(): Int {
            return hash
        }

        override fun writeBytesToImpl(dest: ByteArray?, offset: Int, maxLength: Int) {
            // Writes the lowest bytes first: hash 0x01020304 with maxLength 2 puts 0x04 at offset
            // and 0x03 at offset+1. A null dest is silently skipped.
            for (i in 0 until maxLength) {
                dest?.set(offset + i, (hash shr i * 8).toByte())
            }
        }

        companion object {
            private const val serialVersionUID: Long = 0L
        }
    }
}
