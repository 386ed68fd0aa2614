/*
 * Groups small static helpers. It forwards logs to a pluggable printer, parses numbers leniently
 * and gates debug-only work. It fills arrays from arrays or collections, checks nulls and
 * containment, gzips strings, decodes base64 and hex-encodes SHA-256 digests. The only shared
 * state is the field a; f and h do nothing until it is assigned.
 */
package com.google.common.collect

import android.util.Base64
import com.google.common.base.Preconditions
import com.oplus.nearx.track.internal.common.TrackEnv
import com.oplus.nearx.track.internal.common.content.AppContextProvider
import com.oplus.nearx.track.internal.utils.LogUtil
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPOutputStream

object m1 {
    interface LogPrinter {
        fun e(tag: String, message: String)
        fun i(tag: String, message: String)
    }

    /**
     * Stays null until assigned; while null, log calls are silently dropped.
     */
    @JvmField
    var a: LogPrinter? = null

    @JvmStatic
    fun f(tag: String, message: String) {
        a?.e(tag, message)
    }

    @JvmStatic
    fun h(tag: String, message: String) {
        a?.i(tag, message)
    }

    // Parses an int value, returning a default if the value is null or not a valid number.
    @JvmStatic
    fun r(defaultValue: Int, value: String?): Int {
        // Example: "12" gives 12, while "abc", " 12" and null give defaultValue, since toIntOrNull
        // does not trim.
        return value?.toIntOrNull() ?: defaultValue
    }

    @JvmStatic
    fun s(value: String?, defaultValue: Long): Long {
        // Same rule for Long: null or unparsable text yields defaultValue.
        return value?.toLongOrNull() ?: defaultValue
    }

    /**
     * 任一调试标志开启时执行 [block]，否则为空实现
     */
    @JvmStatic
    fun n(block: () -> Unit) {
        // Runs block when the app is in debug mode or the track environment is TEST.
        if (AppContextProvider.isDebug || AppContextProvider.trackEnv == TrackEnv.TEST) {
            block()
        }
    }


    /**
     * 把源数组的前 [length] 个元素复制到目标数组，目标数组不够长时新建同类型的数组
     * @param src 源数组
     * @param dst 目标数组
     * @param length 复制的元素个数
     * @return 复制后的数组
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun q(src: Array<out Any?>, dst: Array<Any?>, length: Int): Array<Any?> {
        // Throws IndexOutOfBoundsException if length is negative or larger than src.size.
        Preconditions.checkPositionIndexes(0, length, src.size)

        // Example: dst of size 2 with length 5 yields a new size-5 array of dst's component type.
        val copy: Array<Any?> = if (dst.size < length) {
            java.lang.reflect.Array.newInstance(dst.javaClass.componentType, length) as Array<Any?>
        } else {
            // Example: dst of size 5 with length 3 sets dst[3] to null and leaves dst[4] as it
            // was.
            if (dst.size > length) {
                dst[length] = null
            }
            dst
        }
        System.arraycopy(src, 0, copy, 0, length)
        return copy
    }

    /**
     * 把集合元素放入数组，数组不够长时新建同类型的数组，数组更长时在最后一个元素之后置 null
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun p(srcCollection: Collection<Any?>, array: Array<Any?>): Array<Any?> {
        val size = srcCollection.size
        val destArr = if (array.size < size) {
            val reflectArray = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size)
            reflectArray as Array<Any?>
        } else {
            array
        }
        // Elements are written in iteration order starting at index 0.
        g(srcCollection, destArr)
        if (destArr.size > size) {
            destArr[size] = null
        }
        return destArr
    }

    @JvmStatic
    fun g(iterable: Iterable<*>, destArr: Array<Any?>) {
        // destArr must be at least as long as the iterable, or ArrayIndexOutOfBoundsException is
        // thrown.
        for ((i, item) in iterable.withIndex()) {
            destArr[i] = item
        }
    }

    /** 检查数组前 [length] 个元素均不为 null */
    @JvmStatic
    fun b(array: Array<out Any?>, length: Int) {
        // Reports the first null index. A length beyond array.size throws
        // ArrayIndexOutOfBoundsException.
        for (i in 0 until length) {
            if (array[i] == null) {
                throw NullPointerException("at index $i")
            }
        }
    }

    @JvmStatic
    fun <T> d(collection: Collection<T>, elements: Collection<T>): Boolean {
        // Returns true for an empty elements collection. Duplicates in elements only repeat the
        // same contains check.
        for (element in elements) {
            if (element !in collection) {
                return false
            }
        }
        return true
    }



    /** 把一个字符串转为 gz 后的字节流  */
    fun String.compress(): ByteArray = if (isEmpty()) toByteArray() else {
        // An empty string returns an empty byte array with no gzip header.
        val outputStream = ByteArrayOutputStream()
        val gzip = GZIPOutputStream(outputStream)
        // Exceptions are swallowed, so on failure the result holds whatever bytes were already
        // written.
        runCatching {
            gzip.use {
                val input = ByteArrayInputStream(toByteArray())
                runCatching {
                    input.use {
                        val buffer = ByteArray(1024)
                        var n: Int
                        // ByteArrayInputStream.read returns -1 at the end, which ends the loop.
                        while (input.read(buffer).also { n = it } > 0) {
                            gzip.write(buffer, 0, n)
                            gzip.flush()
                        }
                    }
                }.getOrNull()
            }
        }
        // This is read after gzip.use has closed the stream, so the gzip trailer is included.
        outputStream.toByteArray()
    }

    /** 把一个 base64 数据转成 UTF-8 的字符串  */
    fun String.base64Decode(): String = if (isEmpty()) "" else {
        // Invalid base64 throws inside runCatching; the error is logged and "" is returned.
        runCatching {
            String(
                Base64.decode(this, Base64.DEFAULT),
                StandardCharsets.UTF_8
            )
        }.onFailure {
            LogUtil.logger.d(
                "TrackExt",
                LogUtil.getStackTraceMsg(it)
            )
        }.getOrDefault("")
    }

    /** byte数组 转换成 16进制字符串  */
    @JvmStatic
    fun e(data: ByteArray): String {
        val buffer = StringBuilder("")
        for (byte in data) {
            // Maps signed bytes to 0..255. Example: -1 becomes 255 and prints "ff"; 10 prints "0a"
            // because of the padding zero.
            val value = if (byte < 0) byte + 256 else byte.toInt()
            if (value < 16) {
                buffer.append("0")
            }
            buffer.append(Integer.toHexString(value))
        }
        return buffer.toString()
    }

    /** sha256 字符串  */
    @JvmStatic
    fun o(bytes: ByteArray): String? = try {
        val messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(bytes)
        // A SHA-256 digest is 32 bytes, giving a 64-character hex string.
        e(messageDigest.digest()).lowercase(Locale.getDefault())
    } catch (error: Exception) {
        LogUtil.logger.d(
            "TrackExt",
            "SHA encode error: $error"
        )
        // Returns null when the digest cannot be computed.
        null
    }
}
