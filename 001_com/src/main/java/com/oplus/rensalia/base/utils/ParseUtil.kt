/*
 * Converts between objects and JSON with Gson, reading from strings, app assets or files and
 * writing lists to files. The string and asset methods catch any failure. The file reader catches
 * only syntax and I/O errors. Each logs what it catches and returns null, an empty string or false
 * in its place, so callers must check the result.
 */
package com.oplus.rensalia.base.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.lang.reflect.Type
import java.time.format.DateTimeFormatter

object ParseUtil {

    val dateTimeFormatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private val gson: Gson = Gson()

    private val gsonLenient: Gson = GsonBuilder().setLenient().create()

    @JvmStatic
    fun <T> parseJsonFromString(jsonStr: String?, type: Type): T? {
        // A null input returns null without calling Gson; malformed JSON is logged together with
        // the full input text and also gives null.
        if (jsonStr == null) {
            return null
        }
        return try {
            gson.fromJson(jsonStr, type)
        } catch (t: Throwable) {
            LogUtil.errorWithThrowable(TAG, "parseJsonFromStr $jsonStr failed. ", t)
            null
        }
    }

    @JvmStatic
    fun toJsonString(obj: Any?): String {
        return try {
            // Gson writes a null obj as the text null, not as an empty string.
            gson.toJson(obj)
        } catch (t: Throwable) {
            LogUtil.errorWithThrowable(TAG, "toJson $obj failed. ", t)
            ""
        }
    }

    @JvmStatic
    fun <T> parseJsonFromAssets(context: Context, path: String, type: Type): T? {
        var newObj: T? = null
        var assetIs: InputStream? = null
        var assetReader: InputStreamReader? = null
        try {
            // The path is relative to the assets root; a missing asset or bad JSON is logged and
            // gives null.
            assetIs = context.assets.open(path)
            assetReader = InputStreamReader(assetIs)
            newObj = gson.fromJson(assetReader, type)
        } catch (e: Exception) {
            LogUtil.error(TAG, "parseJsonFromAssets: $e")
        } finally {
            // The reader is closed before the stream it wraps, and both are closed even when
            // opening or parsing fails partway.
            assetReader?.close()
            assetIs?.close()
        }
        return newObj
    }

    @JvmStatic
    fun parseJsonFromFile(file: File, type: Type): Any? {
        var newObj: Any? = null
        var fileIs: FileInputStream? = null
        var fileReader: InputStreamReader? = null
        try {
            fileIs = FileInputStream(file)
            // No charset is given, so the platform default decodes the file; writeJsonToFile
            // writes UTF-8.
            fileReader = InputStreamReader(fileIs)
            newObj = gson.fromJson(fileReader, type)
        } catch (e: JsonSyntaxException) {
            LogUtil.errorSanitized(TAG, "parseJsonFromFile ${file.name} err by syntax. ${e.message}")
        } catch(e: IOException) {
            LogUtil.error(TAG, "parseJsonFromFile: $e")
        } finally {
            fileReader?.close()
            fileIs?.close()
        }
        return newObj
    }

    @JvmStatic
    fun <T> writeJsonToFile(path: String, o: ArrayList<T>) : Boolean {
        try {
            // Pretty printing gives indented, multi-line output, unlike the compact shared gson
            // instance.
            val newJsonStr = GsonBuilder().setPrettyPrinting().create().toJson(o)
            val file = File(path)
            // FileOutputStream opens the file truncated either way, so old content is always
            // replaced and never appended to.
            if (file.exists()) { // 如果文件已存在，就先删除再新建
                file.delete()
            }
            file.createNewFile()
            val osw = OutputStreamWriter(FileOutputStream(file), "UTF-8")
            // use closes the writer and the stream under it after the write, even if writing
            // throws; the outer catch then turns that into false.
            osw.use {
                osw.write(newJsonStr)
                osw.flush()
            }
            return true
        } catch (e: Exception) {
            LogUtil.errorSanitized(
                TAG,
                "jsonToFile $path failed! ${e.message}"
            )
        }
        return false
    }

    private const val TAG = "ParseUtil"
}
