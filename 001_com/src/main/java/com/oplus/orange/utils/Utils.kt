/*
 * Shared helpers that turn one byte into hex text, stamp the current local time and parse JSON
 * through a single shared Gson instance. Both parse methods catch any exception, log it at debug
 * level and return null, so callers must expect null both for bad JSON and for empty input.
 */
package com.oplus.orange.utils

import com.google.gson.Gson
import com.oplus.rensalia.base.utils.LogUtil
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Utils {
    private const val TAG = "Utils"

    private val gson = Gson()

    /**
     * @param b 字节
     * @param upperCase 是否大写
     * @return 十六进制字符串
     */
    @JvmStatic
    @JvmOverloads
    fun byteToHex(b: Byte, upperCase: Boolean = false): String {
        // Masking with 0xFF reads the byte as unsigned, so -1 becomes 255 and prints "ff" rather
        // than "ffffffff".
        var res = Integer.toHexString(b.toInt() and 0xFF) //按照无符号打印数据
        // Values under 16 give one digit; for example, 0x0A gives "a", which is padded to "0a".
        if (res.length < 2) {
            res = "0$res" //保证2位
        }
        if (upperCase) {
            res = res.uppercase()
        }
        return res
    }

    const val TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS"

    @JvmStatic
    fun currentFormatTime(): String {
        val sdf = SimpleDateFormat(TIME_FORMAT, Locale.getDefault())
        val date = Calendar.getInstance().time
        return sdf.format(date)
    }

    @JvmStatic
    fun <T> parseJsonWithInput(
        input: InputStream,
        type: Type
    ): T? {
        var isr: InputStreamReader? = null
        var res : T? = null
        try {
            isr = InputStreamReader(input)
            res = gson.fromJson(isr, type)
        } catch (e: Exception) {
            LogUtil.d(TAG, "parseJson for $type err. $e")
        } finally {
            // Closing the reader also closes the caller's input stream, even when parsing failed.
            isr?.close()
        }
        return res
    }

    @JvmStatic
    fun <T> parseJsonWithStr(jsonStr: String, type: Type): T? {
        var res : T? = null
        try {
            res = gson.fromJson(jsonStr, type)
        } catch (e: Exception) {
            LogUtil.d(TAG, "parseJson for $type err. $e")
        }
        return res
    }
}
