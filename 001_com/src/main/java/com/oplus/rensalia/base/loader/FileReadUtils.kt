/*
 * Reads a stream as UTF-8 text, line by line, and closes it. It returns null for a null stream or
 * for any error during reading.
 */
package com.oplus.rensalia.base.loader

import com.oplus.rensalia.core.utils.AILog
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

object FileReadUtils {

  @JvmStatic
  fun readFile(`is`: InputStream?): String? {
    if (`is` == null) {
      AILog.w("FileReadUtils", "readFile:input stream null")
      return null
    }
    try {
      `is`.use {
        val isr = InputStreamReader(`is`, StandardCharsets.UTF_8)
        isr.use {
          val reader = BufferedReader(isr)
          reader.use {
            val sb = StringBuilder()
            var line: String?
            while (reader.readLine().also { line = it } != null) {
              sb.append(line)
              // A newline follows every line, including the last one. For example, "a\r\nb"
              // becomes "a\nb\n".
              sb.append("\n")
            }
            return sb.toString()
          }
        }
      }
    } catch (e: Throwable) {
      // Any Throwable, even an Error, is logged here and turned into a null result.
      AILog.e("FileReadUtils", "readFile exception: $e")
    }
    AILog.i("FileReadUtils", "readFile null result")
    return null
  }
}
