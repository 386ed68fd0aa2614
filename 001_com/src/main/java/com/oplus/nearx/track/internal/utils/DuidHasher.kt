/*
 * Maps a duid to 0..99999. Its String.hashCode goes through rotate, multiply and xor-shift mixing,
 * then abs of the remainder mod 100000 removes the negative sign that % keeps. Any exception
 * yields 0.
 */
package com.oplus.nearx.track.internal.utils

import kotlin.math.abs

/**
 * 为duid取哈希值，返回一个smallInt值，范围是0~99999
 */
internal fun hashDuid(duid: String): Int {
    return try {
        // 对hashCode做种子为0的Murmur3 32位哈希
        val k1 = Integer.rotateLeft(duid.hashCode() * -862048943, 15) * 461845907
        var h1 = (Integer.rotateLeft(k1, 13) * 5 - 430675100) xor 4
        h1 = (h1 xor (h1 ushr 16)) * -2048144789
        h1 = (h1 xor (h1 ushr 13)) * -1028477387
        abs(
            HashCode.IntHashCode(h1 xor (h1 ushr 16)).asInt()
            % 100000
        )
    } catch (e: Exception) {
        0
    }
}
