package com.google.common.math

import android.content.Context
import android.os.Bundle
import com.google.common.primitives.Doubles
import java.util.StringTokenizer

open class e {

    // 基类实现直接抛出异常
    open fun k(first: Int, second: Int) {
        // Calling k on a base instance always throws, so callers depend on a subclass override.
        throw NullPointerException()
    }

    companion object {
        @JvmField
        var a = false

        @JvmField
        var b = 0

        @JvmField
        var c = false

        @JvmField
        var d = false

        @JvmField
        var e = false

        @JvmField
        var f = "CN"

        @JvmField
        var g: Context? = null

        /**
         * Reads the first four bytes as a little-endian 32-bit Int, and fewer than four bytes
         * throws. Masking with 0xFF stops negative bytes from sign-extending. Example: [0x01,
         * 0x02, 0x00, 0x80] gives 0x80000201, a negative Int.
         */
        @JvmStatic
        fun a(bytes: ByteArray) =
                (bytes[0].toInt() and 0xFF) or
                        ((bytes[1].toInt() and 0xFF) shl 8) or
                        ((bytes[2].toInt() and 0xFF) shl 16) or
                        ((bytes[3].toInt() and 0xFF) shl 24)

        @JvmStatic
        fun b(first: Double, second: Double) = when {
            // Order matters: when both arguments pass Doubles.isFinite, second is returned. first ==
            // second is false when either is NaN.
            Doubles.isFinite(first) -> second
            Doubles.isFinite(second) || first == second -> first
            else -> Double.NaN
        }

        @JvmStatic
        fun c(): Context? = g

        @JvmStatic
        fun d(): Array<String?> {
            // 1. 获取堆栈并寻找 android 库的入口
            val stack = Throwable().stackTrace
            var foundAndroid = false

            // 2. 遍历寻找转折点
            for (i in stack.indices) {
                val className = stack[i].className

                if (className.startsWith("android")) {
                    foundAndroid = true
                }

                // i is always at least 1 here, because the frame that set foundAndroid came
                // earlier and fails this check. The result is the last frame of the first run of
                // "android"-prefixed classes, and that prefix also matches "androidx".
                if (foundAndroid && !className.startsWith("android")) {
                    // 取转折点前一帧的类名和方法名
                    val parentIdx = i - 1
                    return arrayOf(stack[parentIdx].className, stack[parentIdx].methodName)
                }
            }

            // 未找到时返回空数组
            return emptyArray()
        }

        /**
         * 根据异常状态返回默认值
         *
         * @param defaultVal 默认值。
         * @param key 键。
         * @param extras bundle.
         * @return [extras] 中 [key] 对应的值。
         *     - 当异常时返回 defaultVal。
         */
        @JvmStatic
        fun e(defaultVal: Int, key: String?, extras: Bundle) = runCatching { extras.getInt(
                key, defaultVal) }.getOrDefault(defaultVal)

        /**
         * 根据异常状态返回默认值或NULL
         *
         * @param extras bundle.
         * @param key 键。
         * @return [extras] 中 [key] 对应的 long 数组。
         *     - 当异常时返回 NULL。
         */
        @JvmStatic
        fun f(extras: Bundle, key: String?) = runCatching { extras.getLongArray(
                key) }.getOrNull()

        /**
         * 根据异常状态返回默认值
         *
         * @param extras bundle.
         * @param key 键。
         * @return [extras] 中 [key] 对应的 long 值，默认值为 0。
         *     - 当异常时返回 0。
         */
        @JvmStatic
        fun g(extras: Bundle, key: String?): Long = runCatching { extras.getLong(
                key, 0L) }.getOrDefault(0L)

        /**
         * @return 根据 [delim] 切割 [str] 后的结果列表
         */
        @JvmStatic
        fun h(str: String, delim: String): ArrayList<String> {
            val list = ArrayList<String>()
            // Every character of delim is a separate delimiter and empty tokens are dropped.
            // Splitting "a,,b" by "," gives [a, b], and an empty str gives an empty list.
            val tokenizer = StringTokenizer(str, delim)
            while (tokenizer.hasMoreTokens()) {
                list.add(tokenizer.nextToken())
            }
            return list
        }

        /**
         * 根据异常状态返回默认值或NULL
         *
         * @param extras bundle.
         * @param key 键。
         * @return [extras] 中 [key] 对应的String列表。
         *     - 当异常时返回 NULL。
         */
        @JvmStatic
        fun i(extras: Bundle, key: String?) = runCatching { extras.getStringArrayList(
                key) }.getOrNull()

        /**
         * 根据异常状态返回默认值或NULL
         *
         * @param extras bundle.
         * @param key 键。
         * @return [extras] 中 [key] 对应的String值。
         *     - 当异常时返回 NULL。
         */
        @JvmStatic
        fun j(extras: Bundle, key: String?) =
                runCatching { extras.getString(key) }.getOrNull()
    }
}
