/*
 * Converts between a string array and one comma-joined string.
 */
package com.oplus.scanengine.common.utils

import com.oplus.scanengine.common.data.TextBuilder

object StringUtils {

    private const val SPLIT = ","

    /**
     * Adds a comma after every element except the last, so ["a","b"] gives "a,b" and an empty
     * array gives "".
     */
    fun arrayToString(array: Array<String>): String {
        var result = ""
        (0..array.size - 1).forEach {
            result = if (it == array.size - 1) {
                result + array[it]
            } else {
                TextBuilder.newBuilderWith(result).append(array[it]).append(SPLIT).toString()
            }
        }
        return result
    }

    // 通过,做拼接字符串转换成字符串数组
    fun stringToArray(arrayString: String?): Array<String>? {
        // Null or empty input gives null; empty pieces are kept, so "a,,b" yields three elements.
        if (arrayString.isNullOrEmpty()) return null
        return arrayString.split(",").toTypedArray()
    }

}
