/*
 * Wraps a raw byte buffer with its width and height, and compares two entities by the bytes they
 * hold rather than by array reference.
 */
package com.oplus.scanengine.common.data

data class ByteArrayEntity @JvmOverloads constructor(
    val byteArray: ByteArray,
    val width: Int,
    val height: Int
) {
    override fun toString(): String {
        // Only the dimensions are printed; the buffer contents are left out.
        return StringBuilder("byteArray: width:").append(width)
            .append(", height:").append(height)
            .append(". ")
            .toString()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ByteArrayEntity) return false

        if (!byteArray.contentEquals(other.byteArray)) return false
        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the same fields as equals: with content hash h, width 2 and height 3, the result
        // is (31h + 2) * 31 + 3.
        var result = byteArray.contentHashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }
}
